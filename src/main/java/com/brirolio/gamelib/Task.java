package com.brirolio.gamelib;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

//Une tache d'une sequence : {"Disp":[displays],"Act":{action}} ; les displays s'affichent l'un apres
//l'autre (chacun rend la main par game.goon(null)), puis l'action attend le joueur (game.goon(tache))
public class Task {
	public List<Display> disp;
	public Action act;
	int step;	//etapes deja lancees

	public Task(Game g,JSONObject obj)
	{
		JSONArray jdisp=obj.optJSONArray("Disp");
		if (jdisp!=null)
		{
			disp=new ArrayList<Display>();
			for (int i=0;i<jdisp.length();i++)
				disp.add(new Display(g,jdisp.optJSONObject(i)));
		}
		if (obj.has("Act"))
			act=new Action(g,obj.optJSONObject("Act"));
	}

	//lance l'etape suivante ; false quand la tache est finie
	boolean next(Game g)
	{
		int n=disp==null?0:disp.size();
		step++;
		if (step<=n)
			disp.get(step-1).run(g);
		else if (step==n+1&&act!=null)
			act.run(g);
		else
			return false;
		return true;
	}
}
