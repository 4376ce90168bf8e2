package com.brirolio.gamelib;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Le jeu d'un parcours : <nom du gpx sans ".gpx">.game (JSON), lu par load().
 * {"Width":600,"Height":1000,"Phone":true,
 *  "Seq":[{"Name":"init"|"first"|"backpress"|<lien d'un point>,"Tasks":[{"Disp":[display...],"Act":action}...]}...],
 *  "Zones":[display...]}
 * - Width/Height : taille normalisee du jeu (600x1000 par defaut) ; Phone : format portrait (defaut Height>=Width).
 * - Sequences : "init" (initial(), suivie de "first" s'il y en a une), "first" (run(null,false)), "backpress"
 *   (touche retour), et celles des points de type 9 dont le lien porte le nom (runpoi, run(lien,false)).
 * - Tache (Task) : ses displays (JSON de Display : "Type","Coul" obligatoires,"Text0","Rect","Text") s'affichent
 *   l'un apres l'autre, puis son action (JSON d'Action : "Type","Text","Disp") attend le joueur ; la sequence
 *   passe alors a la tache suivante. "Zones" : les zones communes a toutes les actions zone (givezones).
 * - Rect : {"Left","Top","Right","Bottom"} normalises ; Text : {"Coul","Back","Size","Font","Style"} (GameText).
 * Variables : "game.qcm" (derniere reponse QCM/zone), "game.saisie" (dernier texte saisi ou scanne), celles du
 * serveur d'enquete (GETADD) ; un nom commencant par "timer" compte les secondes depuis sa pose (posee a la
 * premiere lecture). Elles sont gardees dans "@<nom>.game.prf" (JSON) a chaque changement.
 */
public class Game {
	//liens avec l'application (statiques : le jeu recharge par load les garde)
	public static Activity activity;
	public static Runnable fullscreen;		//le jeu prend l'ecran, aux proportions du jeu
	public static Runnable endfullscreen;		//retour a l'affichage normal
	public static Runnable checkcamera;		//permissions camera/micro/stockage, puis checkcameraback
	public static Runnable checkcameraback;
	public static Runnable launchvuforia;		//scan, avec intentvuforia
	public static ParamRunnable launch360;		//panorama
	public static Intent intentvuforia;
	public static Game currentgame;			//jeu qui attend le resultat d'un scan
	public static GPX gpx;
	public static View rootview;
	public static HTTPManager httpmanager;
	public static Parcours parcours;
	public static volatile String localserverquizz;	//IP du serveur de quiz du reseau wifi
	public static GameFL fl_run;			//cadre de base (R.id.framerun)

	public Task currenttask;

	private static Game current;			//dernier jeu cree (setqcm, setsaisie, isrunning)
	private boolean running;			//une sequence tourne
	private boolean taken;				//le jeu a pris l'ecran (fullscreen)
	private static String poi;			//point dont le jeu tourne (getpoi)
	private static List<GameFL> flruns=new ArrayList<GameFL>();	//fenetres ouvertes (DISP_WIND)
	private static List<Display> memodisp=new ArrayList<Display>();	//displays du wysiwyg
	private static Thread scan;

	private String name;
	private int normwidth=600,normheight=1000;
	private boolean phone=true;
	private HashMap<String,List<Task>> seqs=new HashMap<String,List<Task>>();
	private List<Display> zones;
	private HashMap<String,String> vars=new HashMap<String,String>();
	private String seqname;
	private List<Task> seq;
	private int index;

	public Game()
	{
		current=this;
	}

	public static Game load(String gpxfilename)
	{
		Game g=new Game();
		g.name=gpxfilename.substring(0,gpxfilename.length()-4);
		try {
			String s=Misc.lirefichierexterne(Misc.givefile(g.name+".game"));
			if (s!=null)
			{
				JSONObject obj=new JSONObject(s);
				g.normwidth=obj.optInt("Width",600);
				g.normheight=obj.optInt("Height",1000);
				g.phone=obj.optBoolean("Phone",g.normheight>=g.normwidth);
				JSONArray jseq=obj.optJSONArray("Seq");
				for (int i=0;jseq!=null&&i<jseq.length();i++)
				{
					JSONArray jtasks=jseq.getJSONObject(i).getJSONArray("Tasks");
					List<Task> tasks=new ArrayList<Task>();
					for (int j=0;j<jtasks.length();j++)
						tasks.add(new Task(g,jtasks.getJSONObject(j)));
					g.seqs.put(jseq.getJSONObject(i).getString("Name"),tasks);
				}
				JSONArray jzones=obj.optJSONArray("Zones");
				if (jzones!=null)
				{
					g.zones=new ArrayList<Display>();
					for (int i=0;i<jzones.length();i++)
						g.zones.add(new Display(g,jzones.getJSONObject(i)));
				}
			}
			s=Misc.lirefichierexterne(Misc.givefile("@"+g.name+".game.prf"));
			if (s!=null)
			{
				JSONObject prf=new JSONObject(s);
				Iterator<String> it=prf.keys();
				while (it.hasNext())
				{
					String k=it.next();
					g.vars.put(k,prf.getString(k));
				}
			}
		} catch (JSONException e) {
		}
		return g;
	}

	public void setgpx(GPX g)
	{
		gpx=g;
	}

	public void setrootview(View v)
	{
		rootview=v;
	}

	public int getnormwidth()
	{
		return normwidth;
	}

	public int getnormheight()
	{
		return normheight;
	}

	public boolean isphoneformat()
	{
		return phone;
	}

	public boolean isempty()
	{
		return seqs.isEmpty();
	}

	//le jeu mene le parcours (sequence init ou first) : pas de popup automatique des points
	public boolean existgame()
	{
		return hasinitsequence()||hasfirstsequence();
	}

	public boolean hasinitsequence()
	{
		return seqs.containsKey("init");
	}

	public boolean hasfirstsequence()
	{
		return seqs.containsKey("first");
	}

	public boolean hasbacksequence()
	{
		return seqs.containsKey("backpress");
	}

	public static boolean isrunning()
	{
		return current!=null&&current.running;
	}

	//aucun scan en attente de son resultat
	public boolean endedAR()
	{
		return currentgame==null;
	}

	public void initial()
	{
		run("init",false);
	}

	public void runpoi(Waypoint wpt)
	{
		poi=wpt.name;
		run(wpt.link,false);
	}

	//la sequence seule, dans le cadre tel qu'il est (sans prendre ni rendre l'ecran)
	public void runseqalone(String seqname,Waypoint wpt)
	{
		if (wpt!=null) poi=wpt.name;
		run(seqname,true);
	}

	//lance la sequence link (null : la premiere) ; sans alone, le jeu prend l'ecran
	public void run(String link,boolean alone)
	{
		if (link==null) link="first";
		List<Task> s=seqs.get(link);
		if (s==null) return;
		if (!alone&&!taken&&fullscreen!=null)
		{
			taken=true;
			fullscreen.run();
		}
		if (rootview==null||rootview.findViewById(R.id.framerun)==null) return;
		if (fl_run!=null) fl_run.freeimage();
		seqname=link;
		seq=s;
		index=-1;
		running=true;
		initflrun();
		nexttask();
	}

	private void nexttask()
	{
		index++;
		if (index>=seq.size())
		{
			end();
			return;
		}
		currenttask=seq.get(index);
		currenttask.step=0;
		if (!currenttask.next(this)) nexttask();
	}

	//null : etape suivante de la tache en cours ; une tache : elle est finie
	public void goon(Task task)
	{
		if (!running) return;
		currentgame=null;
		if (task==null?!currenttask.next(this):task==currenttask)
			nexttask();
	}

	private void end()
	{
		running=false;
		currenttask=null;
		if (seqname.equals("init")&&hasfirstsequence())
		{
			run(null,!taken);
			return;
		}
		if (taken)
		{
			taken=false;
			if (endfullscreen!=null) endfullscreen.run();
		}
	}

	//fin forcee : le jeu s'arrete pour de bon (ses sequences sont abandonnees) et rend l'ecran
	public void forceend()
	{
		seqs.clear();
		running=false;
		currenttask=null;
		if (fl_run!=null) fl_run.freeimage();
		if (taken)
		{
			taken=false;
			if (endfullscreen!=null) endfullscreen.run();
		}
	}

	//cadre de base R.id.framerun, a la taille normalisee du jeu ; ferme les fenetres
	public void initflrun()
	{
		flruns.clear();
		FrameLayout fl=(FrameLayout) rootview.findViewById(R.id.framerun);
		int width=fl.getLayoutParams()!=null&&fl.getLayoutParams().width>0?fl.getLayoutParams().width:Misc.width;
		GameRect.ratio=(float) width/normwidth;
		fl_run=new GameFL(fl,new GameRect(0,0,normwidth,normheight));
	}

	public static void addflrun(FrameLayout fl,GameRect grect)
	{
		flruns.add(new GameFL(fl,grect));
	}

	public static void removeflrun()
	{
		if (flruns.isEmpty()) return;
		fl_run.fl.removeView(flruns.remove(flruns.size()-1).fl);
	}

	public static GameFL givecurrentflrun()
	{
		return flruns.isEmpty()?fl_run:flruns.get(flruns.size()-1);
	}

	public List<Display> givezones()
	{
		return zones;
	}

	//-1 : le point dont le jeu tourne ; sinon le nom du point i du gpx
	public static String getpoi(int i)
	{
		return i<0?poi:gpx.poi[i].name;
	}

	public boolean isvartimer(String var)
	{
		return var.startsWith("timer");
	}

	//mode 0 : pose la valeur ; 16 : l'ajoute (somme de nombres, sinon a la suite apres une virgule)
	public void affectvar(String var,int mode,String value)
	{
		String old=vars.get(var);
		Long n=num(value);
		if (isvartimer(var))
			value=""+(System.currentTimeMillis()-1000*(n==null?0:n));
		else if (mode==16&&old!=null)
			value=n!=null&&num(old)!=null?""+(num(old)+n):old+","+value;
		vars.put(var,value);
		Misc.ecrirefichierbinaire("@"+name+".game.prf",new JSONObject(vars).toString().getBytes());
	}

	private static Long num(String s)
	{
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	//valeur brute ("" si inconnue) ; un timer donne ses secondes
	public String givevarvalue(String var)
	{
		if (isvartimer(var))
		{
			if (vars.get(var)==null) affectvar(var,0,"0");
			return ""+(System.currentTimeMillis()-Long.parseLong(vars.get(var)))/1000;
		}
		String s=vars.get(var);
		return s==null?"":s;
	}

	//valeur affichee : un timer en m:ss
	public String givedisplayvarvalue(String var)
	{
		if (!isvartimer(var)) return givevarvalue(var);
		long s=Long.parseLong(givevarvalue(var));
		return String.format(Locale.US,"%d:%02d",s/60,s%60);
	}

	//texte d'un display en nom de fichier : les #variable# connues remplacees
	public String imgtext0(String text0)
	{
		if (text0==null) return "";
		for (String k:new ArrayList<String>(vars.keySet()))
			text0=text0.replace("#"+k+"#",givedisplayvarvalue(k));
		return text0;
	}

	public static void setqcm(int answer,int mode)
	{
		current.affectvar("game.qcm",mode,""+answer);
	}

	public static void setsaisie(String s)
	{
		current.affectvar("game.saisie",0,s==null?"":s);
	}

	public String getsaisie()
	{
		return givevarvalue("game.saisie");
	}

	//vue de commande du jeu (la meme pour chaque emplacement), posee dans R.id.gamecontainer
	public View preparelayout(int slot,LayoutInflater inflater,ViewGroup container)
	{
		return inflater.inflate(R.layout.fragment_game,container,false);
	}

	//cherche le serveur de quiz (port 3000) sur le /24 de l'adresse wifi, elle d'abord
	public static void getConnectedDevices(final String wifiaddress)
	{
		if (wifiaddress==null||(scan!=null&&scan.isAlive())) return;
		scan=new Thread(new Runnable() {
			public void run() {
				String base=wifiaddress.substring(0,wifiaddress.lastIndexOf('.')+1);
				for (int i=0;i<255&&localserverquizz==null;i++)
				{
					String ip=i==0?wifiaddress:base+i;
					try (Socket so=new Socket()) {
						so.connect(new InetSocketAddress(ip,3000),200);
						localserverquizz=ip;
					} catch (IOException e) {
					}
				}
			}
		});
		scan.start();
	}

	//wysiwyg : display montre pour l'edition
	public static void addmemodisp(Display d)
	{
		memodisp.add(d);
	}

	//le dernier display montre se deplace au doigt, son Rect suit
	public void managewysiwyg()
	{
		final Display d=memodisp.get(memodisp.size()-1);
		if (d.memoview==null||d.gamerect==null) return;
		d.memoview.setOnTouchListener(new View.OnTouchListener() {
			float x0,y0;
			public boolean onTouch(View v,MotionEvent e) {
				if (e.getAction()==MotionEvent.ACTION_DOWN)
				{
					x0=e.getRawX();
					y0=e.getRawY();
				}
				else if (e.getAction()==MotionEvent.ACTION_UP)
				{
					int dx=GameRect.norme((int) (e.getRawX()-x0)),dy=GameRect.norme((int) (e.getRawY()-y0));
					d.gamerect.left+=dx;
					d.gamerect.right+=dx;
					d.gamerect.top+=dy;
					d.gamerect.bottom+=dy;
					d.placeview(v);
				}
				return true;
			}
		});
	}
}
