package com.brirolio.gamelib;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

//Un cadre du jeu : le cadre de base (Game.fl_run) ou une fenetre partielle (DISP_WIND)
public class GameFL {
	public FrameLayout fl;
	public GameRect grect;	//taille du cadre en unites normalisees
	private int color;
	private List<ImageView> images=new ArrayList<ImageView>();

	public GameFL(FrameLayout fl,GameRect grect)
	{
		this.fl=fl;
		this.grect=grect;
		setcolor(0);
	}

	//ajout d'une image, liberee par freeimage
	public void addview(View v)
	{
		fl.addView(v);
		if (v instanceof ImageView) images.add((ImageView) v);
	}

	//vide le cadre et lache les images
	public void freeimage()
	{
		for (ImageView iv:images) iv.setImageDrawable(null);
		images.clear();
		fl.removeAllViews();
	}

	public int getcolor()
	{
		return color;
	}

	public void setcolor(int argb)
	{
		color=argb;
		fl.setBackgroundColor(argb);
	}
}
