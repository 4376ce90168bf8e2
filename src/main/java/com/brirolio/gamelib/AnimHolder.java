package com.brirolio.gamelib;

//Etat d'une animation d'image (Display.displayiv / executeanim), pose en tag de la vue animee
public class AnimHolder {
	public String anim;	//commandes separees par des virgules : X<n>,Y<n>,R<nom>,L<n>,C<codes>,E<nom>,T<ms>
	public String tag;	//numero de l'animation (lien entre la vue et ses commandes)
	public int count;	//images deja jouees

	public AnimHolder()
	{
		anim="";
		tag="";
		count=0;
	}
}
