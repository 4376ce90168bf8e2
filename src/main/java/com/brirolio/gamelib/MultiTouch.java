package com.brirolio.gamelib;

//Etat d'une zone a plusieurs doigts (Action, "#MULTI<zone>,<doigts>"), pose en tag de la zone
public class MultiTouch {
	public int nbfingers;		//doigts a poser ensemble
	public int nbtouch;		//doigts poses en ce moment
	public int numzone;		//reponse donnee a setqcm
	public boolean[] touching;	//par pointeur (0..9)
	public boolean waitend;		//nombre atteint, on attend que tous les doigts se levent

	public MultiTouch()
	{
		nbfingers=1;
		nbtouch=0;
		numzone=0;
		touching=new boolean[10];
		waitend=false;
	}
}
