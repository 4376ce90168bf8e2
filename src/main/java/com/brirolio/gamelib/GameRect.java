package com.brirolio.gamelib;

import org.json.JSONException;
import org.json.JSONObject;

//Rectangle en unites normalisees du jeu (ex. 600x1000), bornes incluses : right=left+largeur-1
public class GameRect {
	public static float ratio=1;	//pixels par unite normalisee (Game.initflrun : largeur du cadre / getnormwidth)
	public int left,top,right,bottom;

	public GameRect()
	{
		left=top=right=bottom=0;
	}

	//a partir de la position et de la taille
	public GameRect(int left,int top,int width,int height)
	{
		this.left=left;
		this.top=top;
		this.right=left+width-1;
		this.bottom=top+height-1;
	}

	//lecture de l'objet "Rect"
	public GameRect(JSONObject obj)
	{
		left=obj.optInt("Left",0);
		top=obj.optInt("Top",0);
		right=obj.optInt("Right",0);
		bottom=obj.optInt("Bottom",0);
	}

	public JSONObject createjson()
	{
		JSONObject obj=new JSONObject();
		try {
			obj.put("Left",left);
			obj.put("Top",top);
			obj.put("Right",right);
			obj.put("Bottom",bottom);
		} catch (JSONException e) {
		}
		return obj;
	}

	//largeur
	public int l()
	{
		return right-left+1;
	}

	//hauteur
	public int h()
	{
		return bottom-top+1;
	}

	//normalise -> pixels
	public static int adapt(int n)
	{
		return Math.round(n*ratio);
	}

	//pixels -> normalise
	public static int norme(int pixels)
	{
		return Math.round(pixels/ratio);
	}

	//largeur x sx, hauteur x sy, puis reduction (proportions gardees) pour tenir dans le cadre depuis left/top
	public void scale(float sx,float sy,GameFL gfl)
	{
		float w=l()*sx, h=h()*sy;
		float k=Math.min(1f,Math.min((gfl.grect.l()-left)/w,(gfl.grect.h()-top)/h));
		right=left+Math.round(w*k)-1;
		bottom=top+Math.round(h*k)-1;
	}
}
