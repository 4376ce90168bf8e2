/*
 * Describes one scripted display step of a game and turns it into Android views. A Display is
 * built from text or JSON, written back with createjson, and handled in run() by type: it builds a
 * color screen, image, GIF, video, text, web page, sub-window, map move or sound. Views are sized
 * by gamerect, which is filled with defaults when absent. Each is added to the current GameFL
 * frame, and run() usually ends with game.goon(null). memoview keeps the last view built. Handlers
 * drive per-second text refresh, tagged image animations and polling for the local quiz server.
 * wysiwyg() is the editor path: it builds the same views and registers them instead of resuming
 * the game.
 */
package com.brirolio.gamelib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.MediaController;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.VideoView;

import com.brirolio.maplib.Carte;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.GifImageView;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//Fonctionnalité display
//Les displays permettent l'affichage de textes et/ou d'images

public class Display {
	
	/**
	 * Type codes held in type and in the JSON "Type" key; run, wysiwyg and toString switch on
	 * them.
	 */
	static final int DISP_COLOR=	0;	//fenetre complete
	static final int DISP_PICT=	1;
	static final int DISP_TEXT=     2;
	static final int DISP_VIDEO=3;
	static final int DISP_WIND=		4;	//fenetre partielle
	static final int DISP_CLOSE=	5;	//ferme une fenetre partielle 
	static final int DISP_MAP=6;		//carte google map
	static final int DISP_SOUND=7;    //jouer un son
	static final int DISP_WEB=8;	//fenetre html

	/**
	 * Extra multiplier applied with GameRect.ratio to turn gametext.fontsize into a pixel text
	 * size.
	 */
	static final float FONTRATIO=2;

	/**
	 * Last AnimHolder created by displayiv; it is set as the view tag so later commands can find
	 * the image by its tag string.
	 */
	public AnimHolder memoanim;
	/**
	 * Static, so one handler serves every Display; each animation chain is a message whose what is
	 * the numeric tag.
	 */
	private static Handler animhandler;
	/**
	 * wv and the next three fields are set by displaywv and read by waitserver once the local quiz
	 * server address is known.
	 */
	private WebView wv;
    private String stringurl;
    private WebView serverwv;
    private Handler serverhandler;
    /**
     * Last view built; redisplay casts it to TextView, so it must hold the text view while a timer
     * refresh is pending.
     */
    public View memoview;
	/**
	 * Handler that reposts redisplay each second while the text holds a timer variable.
	 */
	private Handler customhandler;
	/**
	 * Bit 0 picks the image scale type and the bits from 8 up are subtracted from 255 as image
	 * alpha; e.g. 0x4001 gives CENTER_CROP and alpha 191.
	 */
	public int coul;
	/**
	 * Meaning depends on type: a color string, an image, video or page name, a text with #var#
	 * tokens, a sound name or map parameters.
	 */
	public String text0;
	public int type;
	public GameText gametext;
	public GameRect gamerect;
	private Game game;
	
	/**
	 * Shared defaults for every constructor; the default text0 is a valid color string, so
	 * DISP_COLOR can parse it.
	 */
	private void init(Game g)
	{
		this.game=g;
		this.type=DISP_COLOR;
		this.text0="#FF"+"000000";	//couleur noire
		this.coul=0;	
		this.gamerect=null;
		this.gametext=null;
	}
	
	//constructeur standard
	public Display(Game g)
	{
		init(g);
	}

	//constructeur a partir d'un texte
	public Display(Game g,String t)
	{
		init(g);
		this.type=DISP_TEXT;
		this.text0=t;
	}

	//construction a partir d'un jsonobject
	public Display(Game g,JSONObject json_display) 
	{
		// A null object leaves the defaults from init.
		init(g);
		if (json_display==null) return;
		try {
			// "Type" and "Coul" are read with getInt, so a missing key throws; fields set before
			// the throw are kept and the rest keep their defaults.
			this.type=json_display.getInt("Type");
			if(json_display.has("Rect"))
			{
				this.gamerect=new GameRect(json_display.getJSONObject("Rect"));
			}
			if(json_display.has("Text"))
			{
				this.gametext=new GameText(json_display.getJSONObject("Text"));
			}
			this.coul=json_display.getInt("Coul");
			if(json_display.has("Text0"))
			{
				this.text0=json_display.getString("Text0");
			}

		}
		catch (JSONException e) {
		}	
	}

	//création d'un JSONObject a partir d'un Display
	public JSONObject createjson()
	{
		// Writes the same keys the JSON constructor reads, so a display survives a round trip;
		// absent rect, text or text0 are simply omitted.
		JSONObject json_display=new JSONObject();
		try {
			json_display.put("Type",type);
			if(this.gamerect!=null)
				json_display.put("Rect",gamerect.createjson());
			if(this.gametext!=null)
				json_display.put("Text",gametext.createjson());
			json_display.put("Coul",coul);
			if(this.text0!=null)
				json_display.put("Text0",text0);
		} catch (JSONException e) {
		}		
		return json_display;
	}

	//renommage des variables
	public static String var_rename_string(String orig_s,String old_s,String new_s)
	{
		// Only whole #name# tokens are replaced: renaming sc to score turns "Score #sc#" into
		// "Score #score#" but leaves "#sc2#" alone.
		if (orig_s==null) return null;
		return orig_s.replace("#"+old_s+"#","#"+new_s+"#");
	}

	/**
	 * Only text displays hold variable tokens, so the other types are left unchanged.
	 */
	public void var_rename(String old_s,String new_s)
	{
		if (this.type==DISP_TEXT)
		{
			this.text0=var_rename_string(this.text0, old_s, new_s);
		}
	}

	/**
	 * Short label per type; an unknown type yields an empty string.
	 */
	public String toString()
	{
		String texte="";
		switch(type)
		{
		case DISP_COLOR:
			texte+="backcolor";
			break;
		case DISP_PICT:
			texte+="picture";
			break;
		case DISP_TEXT:
			texte+="texte";
			break;
		case DISP_VIDEO:
			texte+="video";
			break;
		case DISP_WIND:
			texte+="window";
			break;
		case DISP_CLOSE:
			texte+="closewindow";
			break;
		case DISP_MAP:
			texte+="map";
			break;
		case DISP_WEB:
			texte+="webview";
			break;
		case DISP_SOUND:
			texte+="sound";
		}
		return texte;
	}

	/**
	 * Returns text0 only for color and picture displays, where it names a color or an image; null
	 * for every other type.
	 */
	public String hasthumb()
	{
		if (this.type!=DISP_COLOR&&this.type!=DISP_PICT) return null;
		return text0;
	}

	//placement d'une vue
	public void placeview(View view)
	{
		// Without a rect the view wraps its content; with one, size and left/top margins come from
		// the rect converted by GameRect.adapt.
		FrameLayout.LayoutParams par=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT); 
		if(gamerect!=null)
		{
			par.width=GameRect.adapt(gamerect.l());
			par.height=GameRect.adapt(gamerect.h());
			par.setMargins(GameRect.adapt(gamerect.left),GameRect.adapt(gamerect.top),
							0, 0);
		}
		view.setLayoutParams(par); 
	}

	//Déclarer une matrice d'affichage de nombres
	@SuppressWarnings("deprecation")
	public FrameLayout displaynb()
	{
		FrameLayout fl=new FrameLayout(Game.activity);
		fl.setBackgroundColor(this.gametext.backcolor);
		placeview(fl);
		Random random=new Random( );
		for(int i=0;i<4;i++)
		{
			final NumberPicker picker=new NumberPicker(Game.activity);
			final String[] nums;
			picker.setMinValue(0);
			// Values 0–25 index the 26 displayed letters, and nextInt(26) gives an initial value
			// inside that range.
			picker.setMaxValue(25);
			nums = new String[] 
			  {
			      "A",
				  "B",
				  "C",
				  "D",
				  "E",
				  "F",
				  "G",
				  "H",
				  "I",
				  "J",
				  "K",
				  "L",
				  "M",
				  "N",
				  "O",
				  "P",
				  "Q",
				  "R",
				  "S",
				  "T",
				  "U",
				  "V",
				  "W",
				  "X",
				  "Y",
				  "Z",
			  };
			picker.setDisplayedValues(nums);
			picker.setWrapSelectorWheel(true);
			picker.setValue(random.nextInt(26));
			picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				 public void onValueChange(NumberPicker picker, int oldVal, int newVal){
		    		     // Each wheel change plays the click sound.
		    		     Misc.lanceson("clic.mp3",true);
		    	  }
			 });
			FrameLayout.LayoutParams par=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT); 
			if(gamerect!=null)
			{
				// Each wheel takes a quarter of the rect width and is shifted by i quarters; a
				// 400-wide rect gives margins of 0, adapt(100), 2×adapt(100) and 3×adapt(100).
				par.width=GameRect.adapt(gamerect.l()/4);
				par.height=GameRect.adapt(gamerect.h());
				par.setMargins(GameRect.adapt(gamerect.l()/4)*i,0,0,0);
			}
			picker.setLayoutParams(par); 
			fl.addView(picker);
		}		
		return fl;
	}

	//Déclarer un champ d'édition
	@SuppressWarnings("deprecation")
	public EditText displayet()
	{
		// Single-line edit field whose hint is text0; the defaults for gametext and gamerect are
		// stored back into the fields, so later calls reuse them.
		EditText et=new EditText(Game.activity);
		et.setHint(text0);
		et.setText("");
		et.setSingleLine();
		
		
		et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); 
		et.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_EXTRACT_UI
				|EditorInfo.IME_FLAG_NO_FULLSCREEN); 
		// Pans the window rather than resizing it when the soft keyboard opens.
		Game.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		//a partir d'ici, les parametres de la zone de texte
		if (gametext==null)
		{
			gametext=new GameText();
			gametext.backcolor=0;
			gametext.color=0xfff0f0f0;
			gametext.fontsize=Misc.givesize(15);
		}
		// Pixel size is fontsize × ratio × 2.
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX,gametext.fontsize*GameRect.ratio*FONTRATIO) ;   
		et.setTextColor(gametext.color);
		et.setHintTextColor(gametext.color);
		
		//find font
		if (!gametext.getfontname().isEmpty())
		{
			File fontfile;
			fontfile=Misc.givefile(gametext.getfontname());
			if (fontfile.exists())
			{
				et.setTypeface(Typeface.createFromFile(fontfile));
			}			
		}
	
		//bold and italics ?
		if(gametext.isfontbold()&&gametext.isfontitalic())
				et.setTypeface(null,Typeface.BOLD_ITALIC); 
		else if(gametext.isfontbold())
			et.setTypeface(null,Typeface.BOLD); 
		else if(gametext.isfontitalic())
				et.setTypeface(null,Typeface.ITALIC); 
		
		//under line
		if(gametext.isfontunder())
			et.setPaintFlags(et.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);  

		//button
		if(gametext.isfontbutton())
			et.setGravity(Gravity.CENTER);
		else
			// draw text onto a solid background rectangle
			et.setBackgroundColor(gametext.backcolor);

		// justification
		if(gametext.isfontcenter())
			et.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);  

		//Put GameRect ?
		if(gamerect==null)
		{
			// Default strip near the bottom of the frame: pixel offsets from Misc.givesize go
			// through GameRect.norme before being combined with the frame's grect size.
			gamerect=new GameRect();			
			gamerect.left =GameRect.norme(Misc.givesize(50));
			gamerect.right=Game.givecurrentflrun().grect.l()-GameRect.norme(Misc.givesize(100))-1;
			gamerect.top=Game.givecurrentflrun().grect.h()-GameRect.norme(Misc.givesize(100));
			gamerect.bottom=Game.givecurrentflrun().grect.h()-GameRect.norme(Misc.givesize(50))-1;
		}
		// Padding of 10 × ratio × 2 divided by screen density, in pixels.
		int paddingpixels = (int) (10 * GameRect.ratio*2.0 / Misc.getdensity());
		et.setPadding(paddingpixels, paddingpixels, paddingpixels, paddingpixels);	
		placeview(et);
		
		return et;
	}

	
	/**
	 * One animation tick for the image tagged anim.tag. It returns the delay before the next tick,
	 * or 0 to stop when the game isn't running, the image is gone or the loop is done. The
	 * animation string is a comma list: X/Y shift the view by adapted units each tick, R root
	 * name, C two-char frame codes, L loop count, E end image, T delay (default 100).
	 */
	int executeanim(AnimHolder anim) 
	{
		if(!game.isrunning()) return 0;
		GameFL flrun=Game.givecurrentflrun();
		ImageView im=null;
		//find tag animhoder
		for(int i=0;i<flrun.fl.getChildCount();i++)
		{
			// Every tagged child of the frame is assumed to carry an AnimHolder tag.
			if(flrun.fl.getChildAt(i).getTag()!=null&&
			((AnimHolder) flrun.fl.getChildAt(i).getTag()).tag.compareTo(anim.tag)==0)
			{
				im=(ImageView) flrun.fl.getChildAt(i);
				break;
			}	
		}
		if (im==null) return 0;
		String[] rez=anim.anim.split(Pattern.quote(","));
		int wait=100;
		String rootname=null;
		String codes=null;
		String endname=null;
		int nb=0;
		int displ=0;
		for (int i = 0; i < rez.length; i++) 
		{
		    // Letters other than the seven handled are ignored.
		    switch (rez[i].charAt(0))
		    {
		    case 'X':
		    	displ=Integer.parseInt(rez[i].substring(1));
		    	im.setX(im.getX()+GameRect.adapt(displ));
		    	break;		    
		    case 'Y':
		    	displ=Integer.parseInt(rez[i].substring(1));
		    	im.setY(im.getY()+GameRect.adapt(displ));
		    	break;		    
		    case 'R':
				rootname=rez[i].substring(1);
				break;
			case 'L':
				nb=Integer.parseInt(rez[i].substring(1));
				break;
			case 'C':
				codes=rez[i].substring(1);
				break;
			case 'E':
				endname=rez[i].substring(1);
				break;
			case 'T':
				wait=Integer.parseInt(rez[i].substring(1));
				break;
		    }
		}
		if (rootname!=null&&codes!=null)
		{
			// Cycles through the two-char codes: with "RSp,C0102", count 0 loads Sp01.png, count 1
			// loads Sp02.png, count 2 loads Sp01.png again.
			int pos=anim.count%(codes.length()/2);
			Bitmap mybitmap=Misc.loadbitmap(Game.gpx.GPXfindfile(rootname+codes.substring(pos*2 , pos*2+2)+".png"));
			if (mybitmap!=null)
				im.setImageBitmap(mybitmap);
		}
		anim.count++;
		// L0 runs forever. Without codes the chain stops after nb ticks, with codes after nb full
		// cycles; "C0102,L3" stops when count reaches 6 and shows the E image if any.
		if(nb!=0&&(codes==null&&anim.count>=nb||codes!=null&&anim.count>=nb*codes.length()/2))
		{
			//change the picture to end name
			if(endname!=null)
			{
				Bitmap mybitmap=Misc.loadbitmap(Game.gpx.GPXfindfile(endname+".png"));
				if (mybitmap!=null)
					im.setImageBitmap(mybitmap);
			}
			return 0;
		}
		return wait;
	}

	/**
	 * Expands #name# tokens through game.givedisplayvarvalue, only while the game runs, and turns
	 * \r into \n. A leading "#{n}#" zone prefix is dropped. With timed set, finding a timer
	 * variable starts a one-second refresh; "Time #t# s" with t=42 gives "Time 42 s".
	 */
	private String evaltext0(boolean timed)
	{
		String textsave=this.text0;
		//Evaluer le texte
		if (game.isrunning())
		{
			int p1,p2;
			boolean timer=false;
			if(timed)
				customhandler=null;

			if (textsave.startsWith("#{"))
			{
				//recherche du parametre
				p1=textsave.indexOf("}#");
				if (p1>0)
				{
					textsave=textsave.substring(p1+2);
				}
			}
			//recherche de la variable a remplacer
			p1=textsave.indexOf('#');
			while(p1>=0)
			{
				// A lone or trailing '#' with no closing partner ends the expansion and stays in
				// the text.
				if (p1+1>=textsave.length()) break;
				p2=textsave.indexOf('#',p1+1);
				if (p2<0) break;
				String s=textsave.substring(p1+1, p2);
				//ca y est, c'est un timer, on initialise le handler
				if (timed&&game.isvartimer(s)) 
					if(customhandler==null) timer=true;
				String val=game.givedisplayvarvalue(s);
				if (p2+1>=textsave.length())
					textsave=textsave.substring(0, p1)+val;
				else
					textsave=textsave.substring(0, p1)+val+textsave.substring(p2+1);
				// After each replacement the search restarts from the first '#' of the rewritten
				// string.
				p1=textsave.indexOf('#');
			}
			if (timer)
			{
				customhandler= new Handler();
				customhandler.postDelayed(redisplay, 1000); 
			}
		}
		//end alteration of the string value
		textsave=textsave.replaceAll("\r", "\n");

		return textsave;
	}

	/**
	 * margebot is the bottom gap, in the units of Misc.givesize, used when no rect is set. A
	 * "#{n}#" prefix copies the rect of zone n (1-based) from game.givezones(). The method returns
	 * null if the zones are missing, n is out of range or this display has no rect, and run then
	 * adds nothing.
	 */
	public TextView displaytv(int margebot)
	{
		TextView tv=new TextView(Game.activity); 
		//recherche d'une zone #{n}#
		if (text0.startsWith("#{"))
		{
			//recherche du parametre
			int p1=text0.indexOf("}#");
			if (p1>0)
			{
				String numlink=text0.substring(2, p1);
				int i=0;
				try{
					// A non-numeric n leaves i at 0, so it selects the first zone, as do "#{0}#"
					// and "#{1}#".
					i=Integer.parseInt(numlink);
				}catch(NumberFormatException nfe)
				{}
				if (i>0) i--;
				List<Display> list=game.givezones();
				if (list==null) return null;
				if (i<0||list.size()<=i) return null;
				if (gamerect==null) return null;
				gamerect.left=list.get(i).gamerect.left;
				gamerect.right=list.get(i).gamerect.right;
				gamerect.top=list.get(i).gamerect.top;
				gamerect.bottom=list.get(i).gamerect.bottom;
			}
		}
		// Text is set before any default rect is computed, because that rect depends on the
		// measured text height.
		tv.setText(evaltext0(true));
		if (gametext==null)
		{
			gametext=new GameText();
			gametext.backcolor=0;
			gametext.color=0xfff0f0f0;
			gametext.fontsize=Misc.givesize(15);
		}

		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,gametext.fontsize*GameRect.ratio*FONTRATIO) ;   
		tv.setTextColor(gametext.color);
		//find font
		if (!gametext.getfontname().isEmpty())
		{
			File fontfile;
			fontfile=Misc.givefile(gametext.getfontname());
			if (fontfile.exists())
			{
				tv.setTypeface(Typeface.createFromFile(fontfile));
			}			
		}	
	//bold and italics ?
		if(gametext.isfontbold()&&gametext.isfontitalic())
				tv.setTypeface(null,Typeface.BOLD_ITALIC); 
		else if(gametext.isfontbold())
			tv.setTypeface(null,Typeface.BOLD); 
		else if(gametext.isfontitalic())
				tv.setTypeface(null,Typeface.ITALIC); 
		
		//under line
		if(gametext.isfontunder())
			tv.setPaintFlags(tv.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);  

		//button
		if(gametext.isfontbutton())
		{
			tv.setBackgroundColor(gametext.backcolor);
			tv.setGravity(Gravity.CENTER);
			
		}
		else
			// draw text onto a solid background rectangle
			tv.setBackgroundColor(gametext.backcolor);

		// justification
		if(gametext.isfontcenter())
			tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);  

		//Put GameRect ?
		if(gamerect==null)
		{
			gamerect=new GameRect();
			// Measures the wrapped text at most the frame width minus 100 px wide; with margebot
			// 100 and a height of 60 px, top = h − norme(60 + givesize(100)).
			tv.measure(View.MeasureSpec.makeMeasureSpec(GameRect.adapt(Game.givecurrentflrun().grect.l())-Misc.givesize(100), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED));
			
			gamerect.left =GameRect.norme(Misc.givesize(50));
			gamerect.right=Game.givecurrentflrun().grect.l()-GameRect.norme(Misc.givesize(100))-1;
			gamerect.top=Game.givecurrentflrun().grect.h()-GameRect.norme(tv.getMeasuredHeight()+Misc.givesize(margebot));
			gamerect.bottom=Game.givecurrentflrun().grect.h()-GameRect.norme(Misc.givesize(margebot))-1;
		}
		tv.setPadding(10,10,10,10);
		placeview(tv);
		this.memoview=tv;
		return tv;
	}	
	

	/**
	 * Placed before any rect is set, so the GIF wraps its content when gamerect is null; it starts
	 * playing at once.
	 */
	private GifImageView displaygif(String f)
	{
		GifImageView iv =new GifImageView(Game.activity);			
		placeview(iv);
		this.memoview=iv;
		iv.setFile(Game.gpx.GPXfindfile(f));
		iv.play();
		return iv;
	}
	
	/**
	 * text0 goes through game.imgtext0 and may start with "{|tag|cmd|...|}file". The tag finds an
	 * image already in the frame. Commands: R<angle> rotates it, Tx shifts it, Ty is skipped, C
	 * swaps its bitmap, A<anim> starts a tagged animation. An empty file after the prefix returns
	 * null, so only existing views change; "{|3|R90|}" rotates image 3 by 90° and returns null.
	 */
	public ImageView displayiv()
	{
		String file=game.imgtext0(text0);
		String connum = null;
		String angle = null;
		if(file.startsWith("{|"))
		{				
			int p1=file.indexOf("|}");
			if (p1<0) return null;
			String[] rez=file.substring(2, p1).split(Pattern.quote("|"));
			//recalcul des fichiers
			file=file.substring(p1+2);
			
			ImageView im=null;
			if(rez.length>0)
			{
				connum=rez[0];
				//find tag animhoder
				GameFL flrun=Game.givecurrentflrun();
				for(int i=0;i<flrun.fl.getChildCount();i++)
				{
					if(flrun.fl.getChildAt(i).getTag()!=null&&
					((AnimHolder) flrun.fl.getChildAt(i).getTag()).tag.compareTo(connum)==0)
					{
						im=(ImageView) flrun.fl.getChildAt(i);
						break;
					}	
				}
				for(int i=1;i<rez.length;i++)
				{
					if(rez[i].startsWith("R"))
					{
						angle=rez[i].substring(1);
						if(im!=null&&file.isEmpty())
						{
							// Rotates the existing image only when no new file follows; otherwise
							// the angle is applied to the new view below.
							im.animate().rotationBy(Float.valueOf(angle));
							return null;
						}	
					}
					else if(rez[i].startsWith("Tx"))
					{
						if(im!=null)
							im.setX(im.getX()+40);
					}	
					else if (rez[i].startsWith("Ty"))
						continue;
					else if(rez[i].startsWith("C"))
					{
						if(im!=null)
						{
							Bitmap mybitmap=Misc.loadbitmap(Game.gpx.GPXfindfile("rouge-02.png"));
							if (mybitmap!=null)
								im.setImageBitmap(mybitmap);
						}	
					}		
					else if(rez[i].startsWith("A"))
					{
						memoanim=new AnimHolder();
						memoanim.anim=rez[i].substring(1);
						memoanim.tag=rez[0];
						if(im!=null&&game.isrunning())
							im.setTag(memoanim);
						// Created once. Each message carries an AnimHolder and is re-posted with
						// the delay executeanim returns, until that delay is 0.
						if(animhandler==null)
							animhandler = new Handler(){
			
					          @Override
					          public void handleMessage(Message msg)
					          {
						        int nextmsg=executeanim((AnimHolder) msg.obj);
						        if (nextmsg>0)
								{
									Message m=new Message();
									m.obj=msg.obj;
									m.what=msg.what;
									animhandler.sendMessageDelayed(m,nextmsg);
								}				
					          }
						    };
					    Message m=new Message();    
					    m.obj=memoanim;
					    // The tag must be a decimal integer here. Pending ticks with the same what
					    // are removed first, so restarting an animation keeps one chain per tag.
					    m.what=Integer.parseInt(rez[0]);
					    animhandler.removeMessages(m.what);
					    animhandler.sendMessage(m);
					}
					else
						continue;
				}
			}
			if (file.isEmpty())
				return null;
		}
		ImageView iv = new ImageView(Game.activity);
		// Tagging the new view while running lets later {|tag|...|} commands and animations find
		// it.
		if(connum!=null&&game.isrunning())
		{
			memoanim=new AnimHolder();
			memoanim.tag=connum;
			iv.setTag(memoanim);		
		}
		// This path parses the angle with Integer.valueOf, so here it must be an integer.
		if(connum!=null&&angle!=null)
				iv.setRotation(Integer.valueOf(angle));
		
		
		if ((coul&0x1)==0)
			iv.setScaleType(ScaleType.FIT_CENTER);
		else
			iv.setScaleType(ScaleType.CENTER_CROP);
        Bitmap mybitmap=Misc.loadbitmap(Game.gpx.GPXfindfile(file));
        if (mybitmap!=null)
        	iv.setImageBitmap(mybitmap);
		// Without a rect, the image takes its bitmap size scaled to the current frame, or the
		// whole frame when the bitmap didn't load.
		if(gamerect==null)
		{
			gamerect=new GameRect();
			gamerect.left=0;
			gamerect.top=0;
			if (mybitmap==null)
			{
				gamerect.right=Game.givecurrentflrun().grect.l()-1;
				gamerect.bottom=Game.givecurrentflrun().grect.h()-1;
			}
			else
			{
				gamerect.right=mybitmap.getWidth()-1;
				gamerect.bottom=mybitmap.getHeight()-1;
				gamerect.scale(1, 1, Game.givecurrentflrun());
			}
		}
		// coul 0x8000 gives alpha 255 − 128 = 127.
		iv.setImageAlpha(255-(coul>>8));
		placeview(iv);
		//mise a jour par memoview
		this.memoview=iv;
		return iv;
	}

	/**
	 * Returns an unstarted VideoView; the caller adds it and starts it. A local file is used when
	 * gpx finds one, otherwise a remote URI built from the name.
	 */
	public VideoView displayvv()
	{
		final VideoView vv =new VideoView(Game.activity);	
		MediaController mc= new MediaController(Game.activity);
		final MediaController mediaController = new MediaController(vv.getContext());
		mediaController.setAnchorView(vv);
		mediaController.setMediaPlayer(vv);
		vv.setMediaController(mediaController);
		vv.setOnCompletionListener(new OnCompletionListener() {

			    public void onCompletion(MediaPlayer mp) {
			    	//Bidon
			    }
		    });

		// When the video is ready and no rect was set, the rect takes the video size scaled to the
		// frame and the view is placed again; until then it wraps its content.
		vv.setOnPreparedListener(new OnPreparedListener() 
		{	
			public void onPrepared(MediaPlayer mp) 
			{

				int vidw=mp.getVideoWidth();
				int vidh=mp.getVideoHeight();
				if (gamerect==null)
				{
					gamerect=new GameRect();
					gamerect.left=0;
					gamerect.top=0;
					gamerect.right=vidw-1;
					gamerect.bottom=vidh-1;
					gamerect.scale(1, 1, Game.givecurrentflrun());
					placeview(vv);
				}
			}
		});
		String file=game.imgtext0(text0);
		File myvideofile=Game.gpx.GPXfindfile(file);
		vv.setVideoURI(myvideofile!=null?Uri.parse(myvideofile.toString()):Uri.parse("https://media.example/video/"+file));
		vv.requestFocus();
		vv.seekTo(0);
		placeview(vv);
		return vv;
	}

	/**
	 * Default rect is the central three-fifths of the frame: a 1000×750 frame gives left 200, top
	 * 150, right 799, bottom 599.
	 */
	public WebView displaywv()
	{
		wv =new WebView(Game.activity);		
		if (gamerect==null)
		{
			gamerect=new GameRect();
			gamerect.left=Game.givecurrentflrun().grect.l()/5;
			gamerect.top=Game.givecurrentflrun().grect.h()/5;
			gamerect.right=Game.givecurrentflrun().grect.l()*4/5-1;
			gamerect.bottom=Game.givecurrentflrun().grect.h()*4/5-1;
		}
        
        wv.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings=wv.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setJavaScriptEnabled(true); 
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAllowFileAccess(true);

		webSettings.setBlockNetworkLoads(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
        wv.setVerticalScrollBarEnabled(false);  
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        wv.setScrollContainer(false);
    	String file=game.imgtext0(text0);
    	File myfilehtml=null;
    	// "LOCAL" names send the page to the local quiz server on port 3000 through a small
    	// redirect script. The page is loaded by waitserver once the server address is known, not
    	// here.
    	if(file.startsWith("LOCAL"))
    	{
    		if(file.startsWith("LOCAL#"))
    		{
    			String ds[]=file.substring(6).split("#");
    			for(int i=0;i<ds.length;i++)
    			{
    				if (ds[i].startsWith("WRITE"))
    				{
  						// A WRITE item also stores game.qcm in a cookie; JSONObject.quote makes it
  						// a quoted, escaped JavaScript string.
  						stringurl="<script language='JavaScript' type='text/JavaScript'>document.cookie='param='+"+JSONObject.quote(game.givevarvalue("game.qcm"))+";window.location.replace('http://"+Game.localserverquizz+":3000');</script>";
    				}
    			}
    		}
    		else
			{
  				stringurl="<script language='JavaScript' type='text/JavaScript'>window.location.replace('http://"+Game.localserverquizz+":3000');</script>";
			}
   			serverwv=wv;

    		serverhandler=new Handler();
    		this.serverhandler.postDelayed(waitserver , 1000); 
       		// Starts device discovery at once when no server address is known yet; waitserver
       		// keeps retrying each second.
       		if(Game.localserverquizz==null)
    			Game.getConnectedDevices(Misc.getwifiaddress());
    	}
    	else
    	{
    		// Names without an http prefix are resolved through gpx into a file URL; if no file is
    		// found, the name is loaded as given.
    		if(!file.startsWith("http"))
    		{
    			myfilehtml=Game.gpx.GPXfindfile(file);
    			if (myfilehtml!=null) try {
    				file= myfilehtml.toURI().toURL().toString();
    			} catch (MalformedURLException e) {
    			}
    		}
        	wv.loadUrl(file);		
        }    
		placeview(wv);
		return wv;
	}	

	/**
	 * Sub-window panel filled with the color parsed from text0, so text0 must be a valid color
	 * string; default rect is the central three-fifths of the frame.
	 */
	private FrameLayout displayfl()
	{
		FrameLayout fl =new FrameLayout(Game.activity);		
		Game.activity.getResources().getDrawable(R.drawable.shape_button);
		fl.setBackgroundColor(Color.parseColor(text0));
		if (gamerect==null)
		{
			gamerect=new GameRect();
			gamerect.left=Game.givecurrentflrun().grect.l()/5;
			gamerect.top=Game.givecurrentflrun().grect.h()/5;
			gamerect.right=Game.givecurrentflrun().grect.l()*4/5-1;
			gamerect.bottom=Game.givecurrentflrun().grect.h()*4/5-1;
		}
		placeview(fl);
		return fl;
	}
	
	/**
	 * Performs the step for the current type, then resumes the game with goon(null). A break out
	 * of any case still reaches goon; only the full-size web case returns early and waits for a
	 * tap.
	 */
	public void run(final Game game)
	{
		switch(type)
		{
		case DISP_COLOR:
			// The frame is cleared and reinitialised (and the 360 view cleaned) unless both the
			// current and the new color are 0.
			if (Game.fl_run.getcolor()!=0||Color.parseColor(text0)!=0)
			{
				Game.fl_run.freeimage();
				game.initflrun();
				if (Game.launch360!=null)
				{
					Game.launch360.setparam("clean");
					Game.launch360.run();
				}
			}
			// A color of 0, such as "#00000000", also resets the map trace once AR has ended.
			if(Color.parseColor(text0)==0&&game.endedAR())
				Carte.resetgametrace();
			
			Game.fl_run.setcolor(Color.parseColor(text0));
			break;
		case DISP_PICT:
		{
			// "#$#path" saves a JPEG (quality 80) snapshot of the framerun view to the path after
			// the prefix; any error is ignored.
			if (text0.startsWith("#$#"))// cas particulier pour sauver l'image dans un fichier
			{
				try {				
					View rootView = Game.rootview.findViewById(R.id.framerun);
					rootView.setDrawingCacheEnabled(true);
					Bitmap mybitmap=Bitmap.createBitmap(rootView.getDrawingCache());
					rootView.setDrawingCacheEnabled(false);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					mybitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					Misc.ecrirefichierbinaire(text0.substring(3), baos.toByteArray());
				} catch (Throwable e) {
				}
				break;
			}
			if (game.imgtext0(text0).endsWith(".gif"))
			{
				GifImageView iv = displaygif(game.imgtext0(text0));
				if (iv==null)
					break;
				Game.givecurrentflrun().addview(iv);
				break;
			}
			ImageView iv = displayiv();
			if (iv==null)
				break;
			Game.givecurrentflrun().addview(iv);
			break;
		}
		case DISP_VIDEO:
			// The video is started only after it is added to the frame.
			VideoView vv=displayvv();
			Game.givecurrentflrun().fl.addView(vv);
			vv.start();
			break;
		case DISP_TEXT:
			TextView tv=displaytv(100);
			if (tv==null)
				break;
			Game.givecurrentflrun().fl.addView(tv);
			break;
		case DISP_WIND:
			final FrameLayout fl=displayfl();
			// The sub-window consumes every touch, so views beneath it get none.
			fl.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			Game.fl_run.fl.addView(fl);	
			// The panel becomes the current frame, so later displays are added inside it until
			// DISP_CLOSE removes it.
			Game.addflrun(fl,gamerect);
			Game.givecurrentflrun().setcolor(Color.parseColor(text0));
			break;
		case DISP_CLOSE:
			Game.removeflrun();
			break;
		case DISP_MAP:
			Carte.resetgametrace();
			// text0 is "{mode,...}poi#zoom#x#y": the braces part sets a special map mode and
			// exactly four '#' fields are required. An unknown POI falls back to the current one.
			if(text0==null||text0.isEmpty()) break;
			String ds[]=null;
			String param=text0;
			if(param.startsWith("{"))
			{	
				int crochfin=text0.indexOf("}");
				param=text0.substring(crochfin+1);
				Carte.setspecialmode(text0.substring(1,crochfin).split( ","));
			}				
			ds=param.split("#");
			if(ds.length!=4) break; //parametre invalide
			Waypoint poi=Game.gpx.findpoi(ds[0]);
			if(poi==null)
				poi=Game.gpx.findpoi(Game.getpoi(-1));
			if(poi==null) break;
			int zoom=-1,x=500,y=375;
			try {
				if(ds.length>=2)
					zoom=Integer.valueOf(ds[1]);
				if(ds.length>=3)
					x=Integer.valueOf(ds[2]);
				if(ds.length>=4)
					y=Integer.valueOf(ds[3]);
			} catch (NumberFormatException e) 
			{
				break;
			}
			
			Carte.gmap.moveCamera  (CameraUpdateFactory.zoomTo(zoom));
			Projection proj = Carte.gmap.getProjection(); 
			// Measures degrees per 100 reference units (in a 1000×750 layout) between the points
			// (500,375) and (400,275) at the new zoom. It then offsets the camera so the POI
			// appears at (x,y): x=600 shifts the camera west by one such span, putting the POI 100
			// units right of centre.
			Point pcenter=new Point (GameRect.adapt(500), GameRect.adapt(375));
	        LatLng llcenter=proj.fromScreenLocation(pcenter);
	        Point pupleft=new Point (GameRect.adapt(400), GameRect.adapt(275));
	        LatLng llupleft=proj.fromScreenLocation(pupleft);
	        double lat=(llcenter.latitude-llupleft.latitude)*(375-y)/100;
	        double lng=(llcenter.longitude-llupleft.longitude)*(500-x)/100;
			Carte.gotopoint(lat+poi.latitude, 
					lng+poi.longitude	,zoom,1000,1);		
			break;
		case DISP_SOUND:
			Misc.lanceson(text0,false);
			break;	
		case DISP_WEB:
			WebView webview=displaywv();
			Game.givecurrentflrun().fl.addView(webview);
			// A web page as large as the frame in either direction gets a 50 px resume button 60
			// px in from the bottom-right corner, and goon is deferred until it is tapped.
			if(gamerect==null||gamerect.l()>=Game.givecurrentflrun().grect.l()||
											gamerect.h()>=Game.givecurrentflrun().grect.h())
			{
				FrameLayout.LayoutParams par=new FrameLayout.LayoutParams(Misc.givesize(50),Misc.givesize(50)); 
				final ImageView iv = new ImageView(Game.activity);
				iv.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));       
				iv.setScaleType(ScaleType.FIT_CENTER);
				par.setMargins(GameRect.adapt(Game.givecurrentflrun().grect.l())-Misc.givesize(60), GameRect.adapt(Game.givecurrentflrun().grect.h())-Misc.givesize(60),0, 0);
				iv.setLayoutParams(par);	
				Game.givecurrentflrun().fl.addView(iv);
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) 
					{
						Game.givecurrentflrun().fl.removeView(iv);
						game.goon(null);
					}
				});
				return;
			}
		}
	    game.goon(null);
	}

	/**
	 * Catches "rspro:" links inside the page and returns true for all of them, so the WebView
	 * never loads them. "rspro:photo#N" takes a picture named photoN.jpg and posts it
	 * base64-encoded to the quiz server's /save on port 8080. Other URLs return false and load
	 * normally.
	 */
	private class MyWebViewClient extends WebViewClient 
	{
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, final String url) 
		  {
			  if(url.startsWith("rspro:"))
			  {
				  String action=url.substring(6);
				  if(action.startsWith("photo#"))
				  {
					  final String name="photo"+action.substring(6)+".jpg";
					  final ImageView iv = new ImageView(Game.activity);
					  iv.setImageDrawable(Game.activity.getResources().getDrawable(R.drawable.btn_run));       
					  iv.setScaleType(ScaleType.FIT_CENTER);
					  // on prend l'image
						Photo.takepicture(Game.activity,GameRect.adapt(1000),GameRect.adapt(750),
								iv,null,null,null,Game.fl_run.fl,name,new ParamRunnable(null)
							{
							  public void run ()
							  {
									String binary=Base64.encodeToString(
											Misc.lirefichierbinaire(Misc.givefile(name)),Base64.NO_WRAP);
									HTTPManager.newcommand(false,
											"http://"+Game.localserverquizz+":8080/save?name="+name,
											"#temp.txt",
											"POST",
											binary,
											false,0,
											new ParamRunnable(null){public void run (){if(param!=null)((HTTPCommand) param).set_free();};} );		
							  }
							});
					}
				  return true;		  
			  }
			  return false;
		  }
	}
	
	
	/**
	 * One-second text refresh. It re-evaluates with timed false, so it does not start a new
	 * handler. It reposts itself only while the game runs and memoview is attached, so the chain
	 * stops once the text leaves the screen.
	 */
	private Runnable redisplay=new Runnable() 
	{
		public void run() {
			customhandler.removeCallbacks(redisplay);
		    if (game.isrunning()&&memoview!=null&&memoview.isAttachedToWindow())
		    {
				((TextView) memoview).setText (evaltext0(false));//Evaluer le texte
				customhandler.postDelayed(redisplay, 1000); 
		    }
		}
	};
	

	
	/**
	 * Polls once per second on the UI thread. While the server address is unknown it retries
	 * discovery; once known it loads the prepared script. Any "//null:" left from building the
	 * script before the address existed is replaced with the real address.
	 */
	private Runnable waitserver=new Runnable() 
	{
		public void run() {
			//debut thread principal
			Game.activity.runOnUiThread(new Runnable() {
				 public void run() {
					 	serverhandler.removeCallbacks(waitserver);
					 	//attente du démarrage du serveur
					 	if(Game.localserverquizz==null)
					 	{
							Log.e("test", "not connected");

							Game.getConnectedDevices(Misc.getwifiaddress());
						    serverhandler.postDelayed(waitserver, 1000); 
					 	}
					 	else 
					 	{
							Log.e("test", "connected");
	 		    			wv.loadDataWithBaseURL("http://"+Game.localserverquizz+":3000", 
	 		    					stringurl.replace("//null:","//"+Game.localserverquizz+":"), 
	 		    					"text/html", "utf-8" ,null);
					 	}
				 }
			});
		  //fin du thread principal
		}
	};
	
	

	/**
	 * Editor path: builds the same views as run for picture, video, text, window and web. Each is
	 * registered with Game.addmemodisp and handed to managewysiwyg. Other types do nothing, and
	 * the game is not resumed.
	 */
	public void wysiwyg() 
	{
		switch(type)
		{

		case DISP_PICT:
			ImageView iv = displayiv();
			if (iv!=null)
			{
				Game.givecurrentflrun().fl.addView(iv);
				this.memoview=iv;
				Game.addmemodisp(this);
			}
			game.managewysiwyg();
			break;
		case DISP_VIDEO:
			VideoView vv=displayvv();
			Game.givecurrentflrun().fl.addView(vv);
			this.memoview=vv;
			Game.addmemodisp(this);
			game.managewysiwyg();
			vv.start();
			break;
		case DISP_TEXT:
			TextView tv=displaytv(100);
			if (tv==null)
				break;
			Game.givecurrentflrun().fl.addView(tv);
			this.memoview=tv;
			Game.addmemodisp(this);
			game.managewysiwyg();
			break;
		case DISP_WIND:
			FrameLayout fl=displayfl();
			Game.givecurrentflrun().fl.addView(fl);
			Game.addflrun(fl,gamerect);
			this.memoview=fl;
			Game.addmemodisp(this);
			game.managewysiwyg();
			break;
		case DISP_WEB:
			WebView webview=displaywv();
			Game.givecurrentflrun().fl.addView(webview);
			this.memoview=webview;
			Game.addmemodisp(this);
			game.managewysiwyg();
			break;
		}
	}

	/**
	 * Resets coul, then stretches gamerect so its shape matches the image: a 200×100 bitmap in a
	 * 100×100 rect gives r1=2, r2=1 and scale(2, 1). gamerect must be set, and nothing changes if
	 * the image doesn't load.
	 */
	public void putinitscale(Game g) 
	{
		//Registering initial scale
		coul=0;
        Bitmap mybitmap=Misc.loadbitmap(Game.gpx.GPXfindfile(text0));
        if (mybitmap==null) return;
		float r1=(float)mybitmap.getWidth()/gamerect.l();
		float r2=(float)mybitmap.getHeight()/gamerect.h();
		if (r1>r2)
			gamerect.scale(r1/r2, 1, Game.givecurrentflrun());
		else
			gamerect.scale(1, r2/r1, Game.givecurrentflrun());
	}

}
