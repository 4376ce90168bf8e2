/*
 * Holds the style of one game text, read from a "Text" JSON object and written back by createjson
 * under the same keys. Each isfont test checks a single bit of the style mask.
 */
package com.brirolio.gamelib;

import org.json.JSONException;
import org.json.JSONObject;

//Style d'un texte du jeu, objet "Text" : {"Coul":argb,"Back":argb,"Size":taille normalisee,"Font":"fichier","Style":bits}
//Style : 1 gras, 2 italique, 4 souligne, 8 bouton, 16 centre
public class GameText {
	/**
	 * Bits combine: a Style of 17 (1+16) makes both isfontbold and isfontcenter return true.
	 */
	static final int BOLD=1, ITALIC=2, UNDER=4, BUTTON=8, CENTER=16;
	public int color;
	public int backcolor;
	public int fontsize;
	private String fontname;
	private int style;

	public GameText()
	{
		// Defaults are opaque black text on a fully transparent background (alpha 0), at size 20.
		color=0xff000000;
		backcolor=0;
		fontsize=20;
		fontname="";
		style=0;
	}

	public GameText(JSONObject obj)
	{
		this();
		// Keys missing from the JSON keep the defaults set by this(); Font falls back to "" and
		// Style to 0.
		color=obj.optInt("Coul",color);
		backcolor=obj.optInt("Back",backcolor);
		fontsize=obj.optInt("Size",fontsize);
		fontname=obj.optString("Font","");
		style=obj.optInt("Style",0);
	}

	public JSONObject createjson()
	{
		JSONObject obj=new JSONObject();
		try {
			obj.put("Coul",color);
			obj.put("Back",backcolor);
			obj.put("Size",fontsize);
			obj.put("Font",fontname);
			obj.put("Style",style);
		} catch (JSONException e) {
		}
		return obj;
	}

	//"" sans fonte
	public String getfontname()
	{
		return fontname;
	}

	public boolean isfontbold()
	{
		return (style&BOLD)!=0;
	}

	public boolean isfontitalic()
	{
		return (style&ITALIC)!=0;
	}

	public boolean isfontunder()
	{
		return (style&UNDER)!=0;
	}

	public boolean isfontbutton()
	{
		return (style&BUTTON)!=0;
	}

	public boolean isfontcenter()
	{
		return (style&CENTER)!=0;
	}
}
