/*
 * Builds and fills the app's screens around one shared root view: the intro and menu screens, a
 * grid of point-of-interest tiles, the detail view of one point, and popups for language,
 * settings, position info and filters. State is held in static fields (activity, options, root
 * view, route data, game, fonts), so the constructor and setparams or preparelayout must run
 * before the other methods, which all look views up in rootview and read gpx.pref or gpx.poi.
 * viewpoint is the core path: it picks a web page, PDF, video, photo slideshow or plain text for a
 * waypoint, sizes the comment box, and re-calls itself every 50 ms until the image view has been
 * measured. closeviewpoi undoes what viewpoint starts: the slideshow handler, PDF, sound, speech,
 * video and web page.
 */
package com.brilabex.walk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.brirolio.gamelib.Game;
import com.brirolio.maplib.Filtre;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Segment;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.HTTPCommand;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.MiscWebView;
import com.brirolio.misclib.PDF;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Popup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// *****************************************************************************************************************************************************
// ce fichier Common contient des fonctions communes à toutes les activités


public class Common {


    /**
     * Numbers passed to preparelayout to pick the layout to inflate; the values run from 0 to 5,
     * and any other value leaves rootview as it was.
     */
    public static final int COMMON_WALK    = 0;  // layout du menu : intro du walk
    public static final int COMMON_VIEW    = 1;  // layout du menu : visu du monument
    public static final int COMMON_LIST    = 2;  // layout du menu pour la liste
    public static final int COMMON_RELIEF  = 3;  // layout du menu pour le profil
    public static final int COMMON_INTRO   = 4;  // layout de l'intro
    public static final int COMMON_MENU    = 5;  // layout du menu


    /**
     * Static, so a later Common construction replaces it for every instance and for the static
     * popup methods too.
     */
    protected static Activity activity;         // adresse de l'activité
    /**
     * Created by the constructor; popuplanguage and popupsettings are static but read and save it,
     * so a Common must have been constructed before they are called.
     */
    public static Options options;              // types des options pour l'activité

    /**
     * Every findViewById in this class goes through this view; it is replaced by preparelayout or
     * by setparams, whichever ran last.
     */
    private static View rootview=null;          // adresse du layout (géré par Common)
    /**
     * Set only through setparams; showmenu, viewpoint and the popups dereference gpx.pref and
     * gpx.poi without a null check, so setparams must come first.
     */
    private static GPX gpx=null;                // données du parcours
    private static Game game=null;              // permet d'acceder aux fonctions Game
    /**
     * Indexed by BOLD, SBOLD, REGULAR and LIGHT, so it needs at least four entries; each entry is
     * a file name under the assets folder "fonts/".
     */
    private static String[] fonts;              // définition des fontes
    /**
     * Drives the photo slideshow of viewpoint; it is cleared before a new slideshow starts and in
     * closeviewpoi, which stops the self-reposting runnable.
     */
    private static Handler commonhandler;       // anime automatiquement les photos du poi
    /**
     * Latest image download started by imagefromhttp; a finished download whose command is not
     * this one returns without touching the views, so only the newest request is displayed.
     */
    private static HTTPCommand httpcommandpoi;  // pour le chargement d'une définition HTTP
    /**
     * Incoming slide of the slideshow, shared between the posted runnable and the end-of-animation
     * listener; each tick replaces it with a new ImageView.
     */
    private static ImageView memoview;          // Capture de la vue (used in viewpoint)

// TEXT STYLES
private static final int BOLD    = 0;       // les styles de texte
/**
 * SBOLD, REGULAR and LIGHT follow BOLD as indexes 1 to 3 into the fonts array.
 */
private static final int SBOLD   = 1;       //
private static final int REGULAR = 2;       //
private static final int LIGHT   = 3;       //

// ---------------------------------------------------------------------------------------------------------------
    // Common gère ses propres paramètres
    // ---------------------------------------------------------------------------------------------------------------
    private float mx=0,my=0;

    // appel initial du constructeur
    public Common(Activity activity0) {
        // Overwrites the static activity, so the newest Common decides which activity all static
        // methods use.
        activity = activity0;
        // Options is rebuilt from the activity on each construction, replacing the static instance
        // read by the settings popups.
        options = new Options(activity);
    }

    // prépare le layout de base
    public View preparelayout(int numlayout,  LayoutInflater inflater, ViewGroup container) {

        // Clearing the pending request before inflating a new layout makes any download callback
        // still in flight fail its comparison with httpcommandpoi, so it cannot draw into views of
        // the new layout.
        httpcommandpoi = null;

        // Each case inflates without attaching to container (false), leaving the caller to add the
        // returned view.
        switch (numlayout) {
            case COMMON_WALK  :
                rootview = inflater.inflate(R.layout.fragment_walk, container, false);
                break;
            case COMMON_VIEW  :
                rootview = inflater.inflate(R.layout.fragment_view, container, false);
                break;
            case COMMON_LIST  :
                rootview = inflater.inflate(R.layout.fragment_list, container, false);
                break;
            case COMMON_RELIEF  :
                rootview = inflater.inflate(R.layout.fragment_relief, container, false);
                break;
            case COMMON_INTRO   :
                rootview = inflater.inflate(R.layout.fragment_intro, container, false);
                 break;
            case COMMON_MENU  :
                rootview = inflater.inflate(R.layout.fragment_menu, container, false);
                break;
        }

        // Returns the shared root; for an unknown numlayout this is whatever rootview held before,
        // possibly null on the first call.
        return rootview;
    }

    /**
     * Shares an already inflated view, the route data and the game object with every method here;
     * gpx and game are only ever set through this call.
     */
    public static void setparams(View view0, GPX gpx0, Game game0) {
        rootview = view0;
        gpx = gpx0;
        game = game0;
    }
    /**
     * Font file names are stored, not loaded; each method loads the typeface from assets when it
     * applies it.
     */
    public static void setfonts(String[] fonts0) {
        fonts =fonts0;
    }

    // initialise l'activité de prévue pour le menu principal
   public void initmenuwalk(File filewalk, File filelogo) {
        // Filled from whichever image file exists; the walk image and the logo reuse the same
        // buffer variable.
        byte[] fileBytes=null;
        Integer tailleFichier=0;
        Bitmap bitmap;

        // vue du walk
        ImageView vue = rootview.findViewById(R.id.vuewalk);
        // The whole file is read into memory and decoded; a missing file leaves the image view
        // with its layout drawable.
        if (filewalk.exists()) {
            try {
                FileInputStream input = new FileInputStream(filewalk);
                // For a local file stream available() gives the remaining byte count, so the
                // buffer is sized to the whole file and a single read fills it.
                tailleFichier = input.available();
                fileBytes = new byte[tailleFichier];
                input.read(fileBytes, 0, tailleFichier);
                input.close();
            } catch (IOException ex) {
            }
            // decodeByteArray returns null for bytes it cannot decode, in which case the view
            // keeps its current image.
            bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
            if (bitmap != null) vue.setImageBitmap(bitmap);
        }

        // vue du logo
        ImageView vuelogo = rootview.findViewById(R.id.vuelogo);
        // The logo is shown only when its file exists; otherwise it is set to GONE so it takes no
        // room in the layout.
        if (filelogo.exists()) {
            vuelogo.setVisibility(View.VISIBLE);
            try {
                FileInputStream input = new FileInputStream(filelogo);
                tailleFichier = input.available();
                fileBytes = new byte[tailleFichier];
                input.read(fileBytes, 0, tailleFichier);
                input.close();
            } catch (IOException ex) {
            }
            bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
            if (bitmap != null) vuelogo.setImageBitmap(bitmap);
        } else {
            // pas de logo
            vuelogo.setVisibility(View.GONE);
        }

       // changement de couleur
        if (gpx!= null && gpx.pref != null) {
            // Colours come from the route preferences as strings; Color.parseColor accepts forms
            // such as #RRGGBB and throws IllegalArgumentException on a string it cannot parse.
            TextView tvparcours = rootview.findViewById(R.id.parcours);
            tvparcours.setBackgroundColor(Color.parseColor(gpx.pref.menucolor));
            tvparcours.setTextColor(Color.parseColor(gpx.pref.textcolor));
            TextView tvpoi = rootview.findViewById(R.id.poi);
            tvpoi.setBackgroundColor(Color.parseColor(gpx.pref.menucolor));
            tvpoi.setTextColor(Color.parseColor(gpx.pref.textcolor));
            TextView tvrelief = rootview.findViewById(R.id.relief);
            tvrelief.setBackgroundColor(Color.parseColor(gpx.pref.menucolor));
            tvrelief.setTextColor(Color.parseColor(gpx.pref.textcolor));
        }

    }

    /**
     * Fills the three menu entries, each with a bold title and a semi-bold subtitle from string
     * resources and a fixed drawable; fonts must have been set beforehand.
     */
    public void initintromenunew() {

        TextView tv;

        tv = rootview.findViewById(R.id.titre1);
        tv.setText(activity.getResources().getString(R.string.menu_1));
        // Typeface.createFromAsset loads the font file on each call; letter spacing 0.03 is in
        // ems, so it scales with the text size.
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[BOLD]));
        tv.setLetterSpacing((float) 0.03);

        tv = rootview.findViewById(R.id.sstitre1);
        tv.setText(activity.getResources().getString(R.string.menu_11));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[SBOLD]));
        tv.setLetterSpacing((float) 0.03);

        tv = rootview.findViewById(R.id.titre2);
        tv.setText(activity.getResources().getString(R.string.menu_2));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[BOLD]));
        tv.setLetterSpacing((float) 0.03);

        tv = rootview.findViewById(R.id.sstitre2);
        tv.setText(activity.getResources().getString(R.string.menu_21));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[SBOLD]));
        tv.setLetterSpacing((float) 0.03);

        tv = rootview.findViewById(R.id.titre3);
        tv.setText(activity.getResources().getString(R.string.menu_3));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[BOLD]));
        tv.setLetterSpacing((float) 0.03);

        tv = rootview.findViewById(R.id.sstitre3);
        tv.setText(activity.getResources().getString(R.string.menu_31));
        tv.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[SBOLD]));
        tv.setLetterSpacing((float) 0.03);

        ImageView imageview = rootview.findViewById(R.id.parcours);
        imageview.setImageDrawable(activity.getResources().getDrawable(R.drawable.front1br));

        imageview = rootview.findViewById(R.id.poi);
        imageview.setImageDrawable(activity.getResources().getDrawable(R.drawable.front2br));

        imageview = rootview.findViewById(R.id.relief);
        imageview.setImageDrawable(activity.getResources().getDrawable(R.drawable.front30br));

    }

    // init le layout intro pour le walk ************************************************************************************************
    public void initintrowalk(File intro, File logo, String brand, String slogan, int textsizebrand) {

        // Reference width of a 9:16 portrait column; every size below is a fraction of it in
        // 720ths.
        int taille ;

        // image de l'intro du walk
        ImageView vuewalk = rootview.findViewById(R.id.vuewalk);
        // Misc.loadbitmap result null leaves the intro view with its layout image.
        Bitmap bitmap = Misc.loadbitmap(intro);
        if ( bitmap != null) vuewalk.setImageBitmap(bitmap);

        // image du logo par dessus
        taille = Misc.width;  // forme carré
        ImageView vuelogo = rootview.findViewById(R.id.vuelogo);
        bitmap = Misc.loadbitmap(logo);
        if ( bitmap != null) {
            vuelogo.setImageBitmap(bitmap);
        } else {
            // With no logo file, the bundled drawable is shown, so the logo area is never empty.
            vuelogo.setImageResource(R.drawable.logo);  // logo par défaut
        }
        // The cast requires the logo's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vuelogo.getLayoutParams();

        //corrige la taille de 16/9
        if (Misc.height < Misc.width*16/9) {
            //mises en paysage
            taille = Misc.height*9/16;
            int decal = (Misc.width - taille)/2;
        }
        // Logo and margin are given in units of a 720-wide design. Example: on 1080×1920,
        // 1080×16/9 = 1920 is not above the height, so taille stays 1080, the logo is 1080×179/720
        // = 268 px square and the top margin 120 px; on 1080×1800, taille becomes 1800×9/16 = 1012
        // and the logo 251 px.
        lp.width  = lp.height = taille*179/720;  // dimension du logo
        lp.topMargin = taille*80/720;
        // On screens taller than 16:9, half the extra height is added to the top margin to centre
        // the design vertically; example 1080×2340: (2340−1920)/2 = 210 px more.
        if (Misc.height - Misc.width*16/9 > 0) lp.topMargin = lp.topMargin +(Misc.height - Misc.width*16/9)/2;
        vuelogo.setLayoutParams(lp);

        // le brand
        TextView tvbrand = rootview.findViewById(R.id.brand);
        lp = (RelativeLayout.LayoutParams) tvbrand.getLayoutParams();
        // The brand box is 470×382 in the 720-wide design, placed 196 units from the top plus the
        // same vertical centring offset as the logo.
        lp.width  = taille*470/720;   // dimension x et y en proportion de la largeur
        lp.height  = taille*382/720;
        lp.topMargin = taille*196/720;
        if (Misc.height - Misc.width*16/9 > 0) lp.topMargin = lp.topMargin +(Misc.height - Misc.width*16/9)/2;
        tvbrand.setLayoutParams(lp);
        // textsizebrand is given in 720-design pixels; example 60 with taille 1080 gives 90 px.
        tvbrand.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textsizebrand*taille/720);
        tvbrand.setText(brand);
        tvbrand.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[BOLD]));

        // centre verticalement le texte du brand
        tvbrand.measure(View.MeasureSpec.makeMeasureSpec(lp.width-40,View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        // The text is measured at most 40 px narrower than the box, matching the 20 px side
        // paddings, with unlimited height; half the leftover height becomes top padding. Example:
        // box 573 px, text 200 px, padding 186 px.
        tvbrand.setPadding(20, (lp.height - tvbrand.getMeasuredHeight())/2, 20, 0);

        // le slogan
        TextView tvslogan = rootview.findViewById(R.id.slogan);
        // The slogan keeps its layout size and position; only text and semi-bold font are set.
        tvslogan.setText(slogan);
        tvslogan.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[SBOLD]));

    }

    // **********************************************************************************************************************************************************
    // partie pour le menu général
    // **********************************************************************************************************************************************************

    // realise l'affichage du relief
    public void showrelief(float scroll, float dscroll, Profil profil, Location loc) {

        // Scale is read before show runs and handed to scroll afterwards.
        float ratio = profil.getcurrentscale();                     // échelle courante

        // When profil.show returns false, the profile is not scrolled.
        if (!profil.show(scroll, gpx, loc)) return;

        // scroll de la vue en fonction de dscroll (balayage horizontal)
        profil.scroll(scroll, dscroll, ratio);
    }

    /**
     * Fills flmenu with one square tile per route point, two per row in name order; a tap hands
     * the tile view to fclick, and the tile's tag holds the point's index in gpx.poi.
     */
    public void showmenu(FrameLayout flmenu, ParamRunnable fclick) {

        int i0, i, j;
        Bitmap bitmap;
        FrameLayout.LayoutParams lp;
        int taille, ox;

        // The menu frame is shown before it is filled; tiles are added on each call without
        // removing earlier ones.
        flmenu.setVisibility(View.VISIBLE);

        //corrige la taille de 16/9
        taille = Misc.width;
        // Horizontal offset that centres the 9:16 column when the screen is relatively wider than
        // 16:9.
        ox = 0;
        if (Misc.height < Misc.width*16/9) {
            taille = Misc.height*9/16;
            ox = (Misc.width - taille)/2;
        }

        // taille des vignettes à 308/720
        // décalage de 332 entre chaque
        int sizephoto = taille*308/720;
        // Tiles are 308 units wide but spaced 332 apart, leaving a 24-unit gap between columns and
        // rows.
        int decphoto = taille*332/720;
        // Vertical start of the grid: the rows ((n+1)/2 of them) and a 140-unit block are centred
        // in the height, then shifted down 170 units. Example: 5 points, 1080×1920: 3 rows × 462 =
        // 1386, block 210, (1920−1386−210)/2 = 162, plus 255 gives 417 px.
        int dty = (Misc.height - sizephoto*((gpx.poi.length+1)/2) - taille*140/720)/2 + taille*170/720;

        // Logo side: 200 units of the 720-wide design.
        int sizelogo = taille*200/720;

        // status bar
        int statusbar = Misc.statusbar;

        // logo général
        ImageView vuelogo = new ImageView(Game.activity);
        // FIT_CENTER keeps the whole logo visible inside its square.
        vuelogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The general logo is the file "logo.png"; when it cannot be loaded no logo view is added
        // at all.
        bitmap = Misc.loadbitmap(Misc.givefile("logo.png"));   // cherche le logo général
        if (bitmap!=null) {
            vuelogo.setImageBitmap(bitmap);
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.height  = lp.width  = sizelogo;
            // Left margin (520/2)/720 of taille centres a 200-unit logo in the 720 column, as
            // (720−200)/2 = 260; the top margin adds the status bar height.
            lp.setMargins((taille*520/720)/2 + ox,80*taille/720+statusbar,0,0);
            vuelogo.setLayoutParams(lp);
            flmenu.addView(vuelogo);
        }

        // tri les poi pour l'affichage : on crée un tableau de Waypoint afin de les afficher par ordre
        List<Waypoint> list = new ArrayList<>();
        // Insertion sort by name: each point goes before the first entry whose name compares
        // greater, so points with equal names keep their route order. compareTo compares UTF-16
        // values, so upper-case names sort before lower-case ones.
        for (i0=0; i0 <gpx.poi.length; i0++) {
            // boucle sur i
            for (i=0; i<list.size(); i++) {
                if ( gpx.poi[i0].name.compareTo(list.get(i).name)<0) {
                    list.add(i, gpx.poi[i0]);
                    break;
                }
            }
            // When the inner loop ends without inserting (including an empty list), i equals the
            // list size and the point is appended.
            if (i==list.size()) list.add(gpx.poi[i0]);
        }

        // affiche les poi par ordre alphabétique
        for (i0=0; i0 <gpx.poi.length; i0++) {

            // Tiles are laid out in sorted order; the original index is recovered below for the
            // click tag.
            Waypoint wpt = list.get(i0);   // se base sur la liste rangée par ordre alphabétique

            // dialog_bg gives the rounded background, and clipping to its outline keeps the photo
            // inside the rounded corners.
            FrameLayout vue = new FrameLayout(Game.activity);
            vue.setBackgroundResource(R.drawable.dialog_bg);
            vue.setClipToOutline(true); // force les coins arrondis
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.width  =sizephoto;
            lp.height = sizephoto;
            // With an odd count, the last tile sits alone on its row and is centred across the
            // whole screen width; example with 5 points, index 4 is centred on row 2.
            if (i0 == gpx.poi.length-1 && i0%2==0) {
                lp.setMargins((Misc.width - sizephoto)/2,dty+i0/2*decphoto,0,0);
            } else {
                // Other tiles use column i0%2 and row i0/2; example index 3 is column 1 on row 1,
                // shifted right by ox + 40 units + one tile spacing.
                lp.setMargins(ox+40*taille/720+i0%2*decphoto,dty + i0/2*decphoto,0,0);
            }
            vue.setLayoutParams(lp);
            flmenu.addView(vue);

            // on détermine l'index de la poi sur la liste actuelle
            vue.setTag(0);
            // The sorted list holds the same objects as gpx.poi, so an identity match turns the
            // tag into the point's original index; 0 is kept if no match is found.
            for (j = 0; j<gpx.poi.length; j++) {
                if (gpx.poi[j] == wpt) vue.setTag(j);
            }
            // The tile view itself is passed as the parameter so the receiver can read its tag.
            vue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fclick.setparam(view);
                    fclick.run();
                }
            });

            // s'il s'agit d'un lien
            if (wpt.toloadgpx() != null && wpt.toloadgpx().startsWith("CODE@?")) {
                // on a un + au lieu de la vignette
                TextView tvpoi = new TextView(Game.activity);
                // A point whose toloadgpx value starts with "CODE@?" gets a large "+" on a
                // coloured background instead of a photo and a name.
                tvpoi.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
                tvpoi.setTextColor(activity.getResources().getColor(R.color.blanc));
                tvpoi.setText("+");
                tvpoi.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The plus sign is 300 units high in the 720 design, nearly filling the 308-unit
                // tile.
                tvpoi.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)300*taille/720);
                tvpoi.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[REGULAR]));

                tvpoi.measure(View.MeasureSpec.makeMeasureSpec(sizephoto,View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // Top padding centres the measured glyph in the tile, raised by Misc.givesize(5).
                tvpoi.setPadding(0, (lp.height - tvpoi.getMeasuredHeight())/2 - Misc.givesize(5), 0, 0);

                // lp is reassigned only after the tile has received its own parameters, so the
                // tile keeps its position.
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.width  =sizephoto;
                lp.height  = sizephoto;
                lp.setMargins(0,0,0,0);
                tvpoi.setLayoutParams(lp);
                vue.addView(tvpoi);

            } else {

                // choisit la photo de la vignette
                String namephoto = wpt.hasphotoname(0);   // photo en quadri de préférence
                // Photo choice: index 0 unless it is missing, empty, a web address or a PDF; then
                // index 1; and when that is missing or empty too, "background.jpg".
                if (namephoto == null || namephoto.isEmpty() || namephoto.startsWith("http") || namephoto.endsWith(".pdf")) {
                    namephoto = wpt.hasphotoname(1);
                    if (namephoto==null || namephoto.isEmpty()) {
                        namephoto = "background.jpg"; // pas de nom de photo du tout donc "background.jpg"
                    }
                }
                if (namephoto != null ) {
                    ImageView vuephoto = new ImageView(Game.activity);
                    vuephoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // If the chosen file cannot be loaded, no image view is added and the tile
                    // shows only its name bar.
                    bitmap = Misc.loadbitmap(Misc.givefile(namephoto));
                    if (bitmap!=null) {
                        vuephoto.setImageBitmap(bitmap);
                        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.width  = sizephoto;
                        lp.height  = sizephoto;
                        vuephoto.setLayoutParams(lp);
                        vue.addView(vuephoto);
                    }
                }

                // ajoute le nom du poi
                TextView tvpoi = new TextView(Game.activity);
                // The name bar is drawn last, so it lies on top of the photo.
                tvpoi.setBackgroundColor(activity.getResources().getColor(R.color.vertRS));
                tvpoi.setTextColor(activity.getResources().getColor(R.color.blanc));
                tvpoi.setText(wpt.name);
                tvpoi.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvpoi.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)24*taille/720);
                tvpoi.setTypeface(Typeface.createFromAsset(activity.getAssets(),"fonts/" + fonts[REGULAR]));

                // ajuste le padding selon la hauteur du nom (une ou plusieurs lignes)
                tvpoi.measure(View.MeasureSpec.makeMeasureSpec(sizephoto-10,View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
                // Measured at the tile width minus the 5 px side paddings; a height above 34 units
                // means more than one line, so the top padding of 18 px is dropped to fit the bar.
                if (tvpoi.getMeasuredHeight() > (taille*34/720)  ) {
                    tvpoi.setPadding(5, 0, 5, 0);
                } else {
                    tvpoi.setPadding(5, 18, 5, 0);
                }

                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.width  =sizephoto;
                // The bar is 64 units high and its top margin puts it flush with the tile's
                // bottom; example taille 1080: tile 462, bar 96, margin 366 px.
                lp.height  = taille*64/720;
                lp.setMargins(0,sizephoto-lp.height,0,0);
                tvpoi.setLayoutParams(lp);
                vue.addView(tvpoi);

            }
        }

    }


    /**
     * Stops everything a point's detail view may have started; call it before leaving or replacing
     * that view.
     */
    public void closeviewpoi() {
        if (commonhandler != null) {
            // removeCallbacksAndMessages(null) drops all pending posts, which ends the slideshow
            // loop since that runnable only continues by reposting itself.
            commonhandler.removeCallbacksAndMessages(null);
            commonhandler=null;
        }
        PDF.close();
        Misc.stopson();
        Misc.stopTTS();

        // arrete le player pour libérer ses ressources
        VideoView videoview = rootview.findViewById(R.id.videoview);
        // The player is stopped only when it was shown, which viewpoint does only for video
        // points.
        if (videoview != null && videoview.getVisibility() == View.VISIBLE) {
            videoview.stopPlayback();
            // Waypoint.closevideo releases the MediaController that viewpoint stores in
            // Waypoint.mc.
            Waypoint.closevideo();    // libère le MediaController
        }

        // charge une page blanche dans le webview
        WebView wv = rootview.findViewById(R.id.webview);
        if (wv != null && wv.getVisibility()==View.VISIBLE) {
            // Loading a blank page stops what the previous page was running or playing.
            wv.loadUrl("about:blank");
        }

    }
    // animations de défilement des photos **************************************************************************
    private Animation inFromRightAnimation() {
        // Translation relative to the parent's width: starts one full width to the right and ends
        // in place, over 500 ms, accelerating.
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(500);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * Moves from its place to one parent width to the left in 500 ms; paired with
     * inFromRightAnimation in the slideshow.
     */
    private Animation outToLeftAnimation() {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outToLeft.setDuration(500);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    /**
     * Mirror of inFromRightAnimation: starts one parent width to the left and ends in place over
     * 500 ms.
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT,   0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        inFromLeft.setDuration(500);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Mirror of outToLeftAnimation: moves one parent width to the right over 500 ms.
     */
    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(500);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Clears the image view, downloads the point's web image into the file "#temp.txt" and, on
     * completion, draws that file into the view.
     */
    private void imagefromhttp(Waypoint wpt) {
        ImageView vue = rootview.findViewById(R.id.vue);
        // Clearing first keeps the previous point's picture from showing while the download runs.
        if (vue!=null) vue.setImageBitmap(null);

        // charge dans un fichier temp, puis affiche ensuite sur la callback
        String serveur = wpt.hashttpname();

        // remplace http par https
        if (serveur.startsWith("http://")) {
            serveur = "https://" + serveur.substring(7);
        }
        // The returned command is kept in httpcommandpoi so the callback can tell whether it is
        // still the latest request.
        httpcommandpoi = HTTPManager.newcommand(false, serveur, "#temp.txt", "GET", null, false, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                // The callback receives the finished command as param; a null param ends it
                // without any display.
                if (param==null) return;

                ((HTTPCommand)param).set_free();

                // si pas le dernier, on vire !
                if (param !=httpcommandpoi) return;

                // Views may only be changed on the UI thread, so display and file deletion are
                // posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView vue = rootview.findViewById(R.id.vue);
                        if (vue != null) {
                            // displayfilename draws the downloaded file into the view with a white
                            // background.
                            wpt.displayfilename("#temp.txt", vue, Color.WHITE, 0, 0);
                        }
                        //effacement du temp.txt
                        File file = Misc.givefile("#temp.txt");
                        // Deleting the shared temp file after display means each new request
                        // starts without an old file; every request writes to the same name.
                        file.delete();
                    }
                });
            }
        });
    }

    // affiche la description et la photo d'un poi **************************************************************************
    public void viewpoint(Waypoint wpt) {

        // Shows one point. Checks run in order and the first match returns: a linked route, a web
        // page, a PDF; otherwise the comment is sized, then a video, slideshow or single photo is
        // shown, a direction arrow added, and sound started once the image view is measured.
        WebView wv = rootview.findViewById(R.id.webview);
        VideoView videoview = rootview.findViewById(R.id.videoview);
        ImageView vue = rootview.findViewById(R.id.vue);
        FrameLayout layoutcomment = rootview.findViewById(R.id.flcomment);

        // Views are reused from one point to the next, so each call first returns them to the
        // default state.
        wv.setVisibility(View.GONE);
        videoview.setVisibility(View.GONE);
        vue.setVisibility(View.VISIBLE);
        layoutcomment.setVisibility(View.VISIBLE);

        ImageView vueroute = rootview.findViewById(R.id.vueroute);
        vueroute.setVisibility(View.GONE);

        // A point with typeinfo 9 and a link not ending in ".gpx" hands the link to game.run and
        // shows nothing else; game must have been set through setparams.
        if (wpt.link != null && ! wpt.link.endsWith(".gpx")  && wpt.typeinfo == 9) {
            // force l'affichage du gpx
            game.run(wpt.link, false);
            return;
        }

        // les webpages s'affichent différemment des images
        // on différencie les jpg et les autres
        if (wpt.hashttpname() != null) {
            // Lower-cased only for the extension test; the address itself keeps its case.
            String nomhttp = wpt.hashttpname().toLowerCase();
            // Addresses ending in .jpg or .jpeg fall through to the picture path, where
            // imagefromhttp downloads them.
            if (!nomhttp.endsWith(".jpg") && !nomhttp.endsWith(".jpeg")) {
                // s'il s'agit d'un nom de page, on l'affiche dans le webview
                vue.setVisibility(View.INVISIBLE);
                wv.setVisibility(View.VISIBLE);
                String serveur = wpt.hashttpname();
                if (serveur.startsWith("http://")) {
                    serveur = "https://" + serveur.substring(7);
                }

                // The web page replaces the comment as well, so the comment box is hidden.
                MiscWebView.init(wv, serveur, true);
                layoutcomment.setVisibility(View.GONE);
                return;
            }
        }

        // test du fichier pdf *************************************************************************************************************************
        if (wpt.haspdfname() != null) {
            // A PDF fills the whole area: the comment box is hidden and the image view gets
            // MATCH_PARENT on both axes before PDF.init renders into it.
            layoutcomment.setVisibility(View.GONE);
            FrameLayout.LayoutParams lppdf  = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            vue.setVisibility(View.VISIBLE);
            vue.setLayoutParams(lppdf);
            PDF.init(vue, wpt.haspdfname(), true);

            // The point's sound plays only when sound is enabled in the options; this path returns
            // before the speech synthesis further down.
            if (options.sonok) Misc.lanceson(wpt.hassoundname(),false);
            return;
        }

        // affiche le commentaire
        TextView comment = rootview.findViewById(R.id.comment);

        String newcomment;
        RelativeLayout.LayoutParams lp;
        FrameLayout.LayoutParams lpview;

        // commence par s'assurer que la description comporte au moins un caractère
        newcomment = "";
        // Height available to the point's display: the screen height minus Misc.givesize(50).
        int longueur = Misc.height-Misc.givesize(50);   // hauteur max du commentaire
        // The text falls back from the description to the name, and stays empty when both are
        // null.
        if (wpt.desc != null) { newcomment = wpt.desc; }
        else if (wpt.name != null) { newcomment = wpt.name; }
        while (newcomment.endsWith("\n")) newcomment = newcomment.substring(0,newcomment.length()-1);
        // Trailing newlines are removed first; Misc.getlanguage is applied only when the route
        // declares languages.
        if (gpx.pref.languages !=null) newcomment = Misc.getlanguage(newcomment, null);

        //corrige la taille de 16/9
        int taille = Misc.width;
        int decaltop = 0;
        if (Misc.height < Misc.width*16/9) {
            //mises en paysage
            taille = Misc.height*9/16;
            decaltop = (Misc.width - taille)/2;
        }
        comment.setText(newcomment);
        // Points with a route get a framed box of fixed height with the route profile picture; the
        // others get a transparent box sized to the text.
        if (wpt.hasgpx()) {
            layoutcomment.setBackground(activity.getResources().getDrawable(R.drawable.border));     // on met un encadré autour du commentaire
            lp   = (RelativeLayout.LayoutParams) layoutcomment.getLayoutParams();

            // The box is 4 px wider than the screen with margins of −1, so the side edges of the
            // border drawable fall outside the visible area.
            lp.width  = Misc.width+4;      // fait déborder sur les cotés
            lp.height = taille*208/720;

            lp.leftMargin   = -1;   // encadré
            lp.rightMargin  = -1;
            lp.bottomMargin = -1;
            layoutcomment.setLayoutParams(lp);

            // réduit la police jusqu'à ce que le commentaire tienne dans l'encadré
            int sizefont = 40;
            // Shrinks the font in steps of 2 from 40 units until the text is less than 160 units
            // high; example with taille 720: 40 px, then 38, 36, and so on.
            while (true) {
                comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) sizefont * taille / 720);
                comment.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + fonts[LIGHT]));
                comment.setGravity(Gravity.CENTER);
                comment.setPadding(0, 0, 0, 0);

                // Width is the screen minus 42 units of margin per side, EXACTLY; a height spec of
                // 0 equals MeasureSpec.UNSPECIFIED, so the text takes all the lines it needs.
                comment.measure(View.MeasureSpec.makeMeasureSpec(Misc.width - (taille*2) * 42/720, View.MeasureSpec.EXACTLY), 0);

                int hauteur = comment.getMeasuredHeight();
                if (hauteur < (taille*160/720)) {
                    // Top padding centres the measured text in the 208-unit box, raised by 2 px.
                    comment.setPadding(taille*42/720, (lp.height - hauteur)/2 - 2, taille*42/720, 0);

                    comment.setTextColor(Color.parseColor(gpx.pref.textcolor));     // couleur du comment fonction du menu !


                    // The image view then takes the full width and the whole available height,
                    // lying behind the framed box.
                    lpview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, longueur);

                    // le relief
                    vueroute.setVisibility(View.VISIBLE);

                    FrameLayout.LayoutParams lprelief = (FrameLayout.LayoutParams) vueroute.getLayoutParams();

                    lprelief.height=  taille*175/720;
                    lprelief.width =  taille*109/720;
                    // Placed 395 units above the bottom of the available height and centred
                    // horizontally.
                    lprelief.topMargin =  longueur-taille*395/720;
                    lprelief.leftMargin = (Misc.width - lprelief.width)/2;
                    vueroute.setLayoutParams(lprelief);

                    // vue du relief
                    Bitmap bitmap = Bitmap.createBitmap(202, 320, Bitmap.Config.ARGB_8888);
                    Canvas toile = new Canvas(bitmap);
                    Bitmap bmphd = Misc.loadassetbitmap("mkblanc.png");
                    if (bmphd != null) toile.drawBitmap(bmphd, 0, 0, null);
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    bmphd = wpt.displaypicto(null);
                    if (bmphd != null) toile.drawBitmap(bmphd, 1,39, paint);   // position x et y
                    vueroute.setImageBitmap(bitmap);

                    // rotation
                    vueroute.setRotation((float) 6.5);
                    // The picture is tilted 6.5 degrees, and break leaves the shrink loop once the
                    // text fits.
                    break;
                }

                // A font that still does not fit is tried again 2 units smaller.
                sizefont = sizefont-2;
            }

        } else {
            // ajuste la police à la taille de l'écran

            layoutcomment.setBackgroundColor(0x00ffffff);
            // Without a route the font is fixed at 26 units of the 720 design.
            comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) 26*taille/720);
            comment.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + fonts[REGULAR]));
            comment.setPadding(0, 0, 0, 0);

            // Measured with 50 units of margin per side; the padding set next is not part of this
            // measurement.
            comment.measure(View.MeasureSpec.makeMeasureSpec(Misc.width - (taille*2) * 50/720, View.MeasureSpec.EXACTLY), 0);

            int hauteur = comment.getMeasuredHeight();
            // Paddings match the margins used in the measurement, plus a 30-unit top padding.
            comment.setPadding(taille*50/720, taille*30/720, taille*50/720, 0);
            comment.setTextColor(Color.BLACK);

            // Up to one line high (52 units plus 15 px) the text is centred; a taller text is
            // left-aligned.
            if (hauteur < (15+taille*52/720)) {
                // s'il n'y a qu'une ligne, on centre
                comment.setGravity(Gravity.CENTER);
            } else {
                comment.setGravity(Gravity.LEFT);
            }
            // With a photo, a video or a web image, the comment shares the height with the picture
            // above it.
            if (wpt.hasphoto() || wpt.hasvideo() || wpt.hashttpname() != null) {
                // limite la hauteur du commentaire pour laisser la place à la photo
                if (newcomment.isEmpty()) {
                    // An empty comment leaves the box 1 px high, so the picture takes nearly all
                    // the height.
                    hauteur = 1;
                } else {
                    // The measured height plus 60 units is capped so at least 588 units remain for
                    // the picture; example taille 720, longueur 1230: the cap is 642 px.
                    hauteur = hauteur + (taille*60/720);
                    hauteur = ((longueur - (taille*588/720)) > hauteur ? hauteur : longueur - (taille*588/720));

                    // on contrôle si la vidéo dépasse la zone des photos
                    if (wpt.hasvideo()) {
                        // The video's pixel size is read from the file named at photo index 0, the
                        // same file played below.
                        MediaMetadataRetriever m = new MediaMetadataRetriever();
                        m.setDataSource(Misc.givefile(wpt.hasphotoname(0)).getAbsolutePath());
                        int videowidth = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        int videoheight = Integer.valueOf(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        // rethrow passes any exception from release on as unchecked, so viewpoint
                        // declares none.
                        try {
                            m.release();
                        } catch (Exception e) {
                            throw rethrow(e);
                        }
                        // When the comment plus the video's height at full width,
                        // Misc.width*videoheight/videowidth, is under longueur, the comment grows
                        // to fill the difference.
                        if ((hauteur + (Misc.width * videoheight / videowidth)) < longueur)
                            hauteur = longueur - (Misc.width * videoheight / videowidth);
                    }

                }

                // puis positionne le commentaire au-dessous
                lpview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, longueur - hauteur);
            } else {
                // s'il n'y a pas de photo, ajuste la hauteur à celle nécessaire
                if (wpt.typeinfo == 7 || wpt.typeinfo == 8  || wpt.typeinfo == 1) {
                    // commentaire sous l'image de direction
                    lpview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    // Direction points keep the image view full size and leave the top
                    // Misc.givesize(250) free, which is the height given to the arrow below.
                    hauteur = longueur-Misc.givesize(250);
                } else {
                    lpview = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    // Other points without a picture use the whole height less the status bar for
                    // the comment.
                    hauteur = longueur-Misc.statusbar;
                }
            }
            // agrandit la vue du commentaire
            if (hauteur > 0) {
                // Only a positive height is applied, with the box pinned to the bottom of its
                // parent.
                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hauteur);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutcomment.setLayoutParams(lp);
            }
        }

        // affiche la photo
        if (wpt.hasvideo()) {
            // on affiche la vidéo à la place de la vue
            vue.setVisibility(View.GONE);
            // The video view takes the picture's place and its layout parameters.
            videoview.setVisibility(View.VISIBLE);
            videoview.setLayoutParams(lpview);
        } else {
            // Both the photo and the video use the lpview computed in the branches above.
            vue.setLayoutParams(lpview);
        }

        if (wpt.hasvideo()) {
            // Overriding hide with an empty method keeps the controls on screen; Back calls the
            // parent's hide and returns false so the key is not consumed, while every other key is
            // consumed. Stored in Waypoint.mc so Waypoint.closevideo can release it.
            Waypoint.mc = new MediaController(activity) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        super.hide();
                        return false;
                    }
                    return true;
                }
                @Override
                public void hide() {
                    // les contrôles restent affichés
                }
            };

            Waypoint.mc.setAnchorView(videoview);
            Waypoint.mc.setMediaPlayer(videoview);
            videoview.setMediaController(Waypoint.mc);
            // The video is played from the local file given by photo index 0, started from the
            // beginning.
            videoview.setVideoURI(Uri.parse(Misc.givefile(wpt.hasphotoname(0)).toString()));
            videoview.seekTo(0);
            videoview.start();

        } else {

            // When wpt.cmt is set, the photo index starts again at 0 on every call.
            if (wpt.cmt != null) {                      // indexe les photos
                wpt.index = 0;

                // A slideshow is set up only when a second photo exists.
                if (wpt.hasphotoname(1) != null) {    // s'il a deux photos ou plus !
                    final FrameLayout.LayoutParams layoutparamphoto = lpview;
                    if (commonhandler != null) commonhandler.removeCallbacksAndMessages(null);   // pas deux diaporamas (viewpoint relancé à 50 ms)
                    // The Handler is bound to the calling thread's looper, here the UI thread.
                    commonhandler = new Handler();
                    // Every 1500 ms the next photo is shown; the index wraps to 0 when
                    // hasphotoname returns null. Example with 3 photos: 1, 2, 0, 1, and so on.
                    commonhandler.postDelayed(new Runnable() {
                        public void run() {

                            wpt.index++;
                            if (wpt.hasphotoname(wpt.index) == null) wpt.index = 0;

                            // The incoming slide uses the same layout parameters and is drawn at
                            // the current size of the main image view.
                            memoview = new ImageView(Common.activity);
                            memoview.setLayoutParams(layoutparamphoto);
                            memoview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            int w = ((ImageView) rootview.findViewById(R.id.vue)).getWidth();
                            int h = ((ImageView) rootview.findViewById(R.id.vue)).getHeight();
                            wpt.displaypicture(memoview, Color.BLACK,w,h);

                            FrameLayout flvue = rootview.findViewById(R.id.flvue);
                            // Added on top in the frame holding the image: the new slide enters
                            // from the right while the current image leaves to the left.
                            flvue.addView(memoview);
                            Animation inFromRight = inFromRightAnimation();
                            inFromRight.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            memoview.startAnimation(inFromRight);

                            Animation outToLeft = outToLeftAnimation();
                            // When the entering slide's animation ends, its drawable is copied
                            // into the main view and the temporary view removed, so only one image
                            // view stays in the frame.
                            inFromRight.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) { }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // remplace la photo de la vue par la nouvelle
                                    ImageView vue = rootview.findViewById(R.id.vue);
                                    if (vue != null) vue.setImageDrawable(memoview.getDrawable());
                                    FrameLayout flvue = rootview.findViewById(R.id.flvue);
                                    if (flvue != null) flvue.removeView(memoview);
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) { }
                            });

                            ImageView v = ((ImageView)rootview.findViewById(R.id.vue));
                            v.startAnimation(outToLeft);

                            // Reposting itself keeps the slideshow going until commonhandler's
                            // callbacks are removed.
                            commonhandler.postDelayed(this,1500);

                        }
                    },1500);
                }

                // The download starts only when the view is not a visible, unmeasured one;
                // otherwise the 50 ms retry at the end calls viewpoint again, and the download
                // happens on that pass.
                if (wpt.hashttpname() != null) {
                    ImageView v = rootview.findViewById(R.id.vue);

                    if (v.getVisibility()!=View.VISIBLE || v.getWidth()!=0)
                        imagefromhttp(wpt);
                } else {
                    // Local photos are drawn directly; width and height 0 are passed here, unlike
                    // the slideshow, which passes the view's size.
                    wpt.displaypicture(vue, Color.WHITE, 0, 0);
                }
            } else {

                if (wpt.hashttpname() != null) {
                    ImageView v = rootview.findViewById(R.id.vue);

                    if (v.getVisibility()!=View.VISIBLE || v.getWidth()!=0)
                        imagefromhttp(wpt);
                } else {
                    // Without photo index or web image, the image view is hidden but keeps its
                    // space.
                    vue.setVisibility(View.INVISIBLE);
                }
            }
            vue.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // flèche de direction en haut **********************************************************************************************************************
        if (wpt.typeinfo == 7 || wpt.typeinfo == 8  || wpt.typeinfo == 1) {
            // Points with typeinfo 7, 8 or 1 get an arrow image at the top, centred, with the
            // rotation of the profile picture undone.
            vueroute.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams lproute = (FrameLayout.LayoutParams) vueroute.getLayoutParams();
            // The arrow's height of Misc.givesize(250) matches the space the comment box left free
            // above it.
            lproute.width  = Misc.givesize(350);
            lproute.height = Misc.givesize(250);
            lproute.topMargin = 0;
            lproute.leftMargin =((Misc.width - Misc.givesize(350))/2);
            vueroute.setLayoutParams(lproute);
            vueroute.setRotation(0);

            // typeinfo 7 shows f_droite, 8 shows f_gauche, and the remaining case, 1, shows
            // f_continue.
            if (wpt.typeinfo == 7) {
                vueroute.setImageResource(R.drawable.f_droite);
            } else {
                if (wpt.typeinfo == 8) {
                    vueroute.setImageResource(R.drawable.f_gauche);
                } else {
                    vueroute.setImageResource(R.drawable.f_continue);
                }
            }
        }

        // si la vue n'est pas encore mesurée, on recommence plus tard, sinon joue le son éventuel
        View viewe = rootview.findViewById(R.id.vue);
        // A visible image view with width 0 has not been laid out yet, so the whole method runs
        // again 50 ms later; sound and speech start only on the pass where it is measured.
        if (viewe.getVisibility()==View.VISIBLE && viewe.getWidth()==0) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewpoint(wpt);
                }
            },50);      // attends 50ms
            return;

        }
        // Sound and speech start only when sound is enabled; speech also needs a description and
        // the point's hastts flag.
        if (options.sonok) {
            Misc.lanceson(wpt.hassoundname(), false);
            // active la synthèse TTS sur wpt.desc
            if (wpt.desc != null && wpt.hastts()) {
                Misc.lanceTTS(wpt.desc);
            }
        }


    }

    // **********************************************************************************************************************************************************
    // partie pour la fenêtre des réglages spécifiques
    // **********************************************************************************************************************************************************
    public static void popuplanguage(final ParamRunnable fsuite) {

        // Popup listing the languages the route declares; a radio button starts checked for the
        // current language, and OK stores the choice in Misc.language, saves the options, closes
        // the popup and runs fsuite.
        final Popup popup;
        popup = new Popup();
        popup.init(4,null,false,R.layout.fragment_language,R.drawable.dialog_bg2, 0);

        // For each of the five languages, a supported one makes its flag check the matching radio
        // button; an unsupported one has both flag and button removed.
        if (gpx.pref.haslng("fr")) {
            ((ImageView)popup.v.findViewById(R.id.flag_fr)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RadioButton) popup.v.findViewById(R.id.lng_fr)).setChecked(true);
                }
            });
        } else {
            ((RadioButton) popup.v.findViewById(R.id.lng_fr)).setVisibility(View.GONE);
            ((ImageView) popup.v.findViewById(R.id.flag_fr)).setVisibility(View.GONE);
        }

        if (gpx.pref.haslng("en")) {
            ((ImageView)popup.v.findViewById(R.id.flag_en)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RadioButton) popup.v.findViewById(R.id.lng_en)).setChecked(true);
                }
            });
        } else {
            ((RadioButton) popup.v.findViewById(R.id.lng_en)).setVisibility(View.GONE);
            ((ImageView) popup.v.findViewById(R.id.flag_en)).setVisibility(View.GONE);
        }

        if (gpx.pref.haslng("es")) {
            ((ImageView)popup.v.findViewById(R.id.flag_es)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RadioButton) popup.v.findViewById(R.id.lng_es)).setChecked(true);
                }
            });
        } else {
            ((RadioButton) popup.v.findViewById(R.id.lng_es)).setVisibility(View.GONE);
            ((ImageView) popup.v.findViewById(R.id.flag_es)).setVisibility(View.GONE);
        }

        if (gpx.pref.haslng("de")) {
            ((ImageView)popup.v.findViewById(R.id.flag_de)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RadioButton) popup.v.findViewById(R.id.lng_de)).setChecked(true);
                }
            });
        } else {
            ((RadioButton) popup.v.findViewById(R.id.lng_de)).setVisibility(View.GONE);
            ((ImageView) popup.v.findViewById(R.id.flag_de)).setVisibility(View.GONE);
        }

        if (gpx.pref.haslng("it")) {
            ((ImageView)popup.v.findViewById(R.id.flag_it)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((RadioButton) popup.v.findViewById(R.id.lng_it)).setChecked(true);
                }
            });
        } else {
            ((RadioButton) popup.v.findViewById(R.id.lng_it)).setVisibility(View.GONE);
            ((ImageView) popup.v.findViewById(R.id.flag_it)).setVisibility(View.GONE);
        }

        ((RadioButton)popup.v.findViewById(R.id.lng_fr)).setChecked(true);

        // French is checked first and replaced by the current language when it matches one of the
        // others; an unmatched language leaves French checked.
        if (Misc.language.equalsIgnoreCase("en")) ((RadioButton)popup.v.findViewById(R.id.lng_en)).setChecked(true);
        if (Misc.language.equalsIgnoreCase("es")) ((RadioButton)popup.v.findViewById(R.id.lng_es)).setChecked(true);
        if (Misc.language.equalsIgnoreCase("de")) ((RadioButton)popup.v.findViewById(R.id.lng_de)).setChecked(true);
        if (Misc.language.equalsIgnoreCase("it")) ((RadioButton)popup.v.findViewById(R.id.lng_it)).setChecked(true);


                // bouton ok : enregistre la langue choisie
                ((ImageView)popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each checked button assigns its code in turn, so if several were checked
                        // the last one tested would win.
                        if  (((RadioButton)popup.v.findViewById(R.id.lng_fr)).isChecked() ) {
                            Misc.language ="fr";
                        }

                        if  (((RadioButton)popup.v.findViewById(R.id.lng_en)).isChecked() ) {
                            Misc.language = "en";
                        }
                        if  (((RadioButton)popup.v.findViewById(R.id.lng_es)).isChecked() ) {
                            Misc.language ="es";
                        }
                        if  (((RadioButton)popup.v.findViewById(R.id.lng_de)).isChecked() ) {
                            Misc.language = "de";
                        }
                        if  (((RadioButton)popup.v.findViewById(R.id.lng_it)).isChecked() ) {
                            Misc.language = "it";
                        }

                        // The language is written to Misc.language before the save, so the saved
                        // options see the new value.
                        options.savepreferences();

                        popup.close();
                        // fsuite runs after the popup has closed; popupsettings uses this to
                        // reopen itself.
                        if (fsuite != null) fsuite.run();
                    }
                });
                // The popup is sized after execute, at Misc.givesize(300) by Misc.givesize(450).
                popup.execute();
                popup.size(Misc.givesize(300),Misc.givesize(450));
         }
    /**
     * Popup of five switches loaded from options and written back on OK; the displaytrace switch
     * stands for options.modeeco.
     */
    public static void popupsettings() {

        final Popup popup;
        popup = new Popup();
        popup.init(4,null,false,R.layout.fragment_settings,R.drawable.dialog_bg2, 0);

        ((Switch)popup.v.findViewById(R.id.followgps)).setChecked(options.followgps);
        ((Switch)popup.v.findViewById(R.id.poiauto)).setChecked(options.poiauto);
        ((Switch)popup.v.findViewById(R.id.sonok)).setChecked(options.sonok);
        ((Switch)popup.v.findViewById(R.id.alertloin)).setChecked(options.alertloin);
        ((Switch)popup.v.findViewById(R.id.displaytrace)).setChecked(options.modeeco);

        RelativeLayout rl = popup.v.findViewById(R.id.lllanguage);

        // The language row is hidden when the route declares no languages.
        if (gpx.pref.languages ==null ) {
            rl.setVisibility(View.GONE);
        } else {
            TextView tvl = (TextView)popup.v.findViewById(R.id.language);
            // Shown when the current language matches none of the five names below.
            tvl.setText("Language   >");
            if (Misc.language.equalsIgnoreCase(("fr"))) tvl.setText("Français");
            if (Misc.language.equalsIgnoreCase(("en"))) tvl.setText("English");
            if (Misc.language.equalsIgnoreCase(("es"))) tvl.setText("Español");
            if (Misc.language.equalsIgnoreCase(("de"))) tvl.setText("Deutsch");
            if (Misc.language.equalsIgnoreCase(("it"))) tvl.setText("Italiano");
            // Before switching to the language popup, the current switch states are saved, since
            // popupsettings reloads them from options when fsuite reopens it after the choice.
            rl.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // enregistre les données existantes
                    Switch sw = (Switch)popup.v.findViewById(R.id.followgps);
                    options.followgps= sw.isChecked();
                    sw = (Switch)popup.v.findViewById(R.id.poiauto);
                    options.poiauto= sw.isChecked();
                    sw = (Switch)popup.v.findViewById(R.id.sonok);
                    options.sonok= sw.isChecked();
                    sw = (Switch)popup.v.findViewById(R.id.alertloin);
                    options.alertloin= sw.isChecked();
                    sw = (Switch)popup.v.findViewById(R.id.displaytrace);
                    options.modeeco = sw.isChecked();
                    options.savepreferences();

                    popup.close();

                    popuplanguage(new ParamRunnable(null) {
                        @Override
                        public void run() {
                            popupsettings();    // réaffiche les réglages après le choix de la langue
                        }
                    });
                }
            });

        }

        // bouton ok : enregistre les réglages
        ((ImageView)popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OK copies every switch back into options and saves, so closing any other way
                // keeps the old values.
                Switch sw = (Switch)popup.v.findViewById(R.id.followgps);
                options.followgps= sw.isChecked();

                sw = (Switch)popup.v.findViewById(R.id.poiauto);
                options.poiauto= sw.isChecked();

                sw = (Switch)popup.v.findViewById(R.id.sonok);
                options.sonok= sw.isChecked();

                sw = (Switch)popup.v.findViewById(R.id.alertloin);
                options.alertloin= sw.isChecked();

                sw = (Switch)popup.v.findViewById(R.id.displaytrace);
                options.modeeco = sw.isChecked();

                options.savepreferences();
                popup.close();
            }
        });
        // Sized at Misc.givesize(300) by Misc.givesize(500), taller than the other popups.
        popup.execute();
        popup.size(Misc.givesize(300),Misc.givesize(500));
    }


    // **********************************************************************************************************************************************************
    // partie pour l'affichage des informations sur un point
    // **********************************************************************************************************************************************************
    public void giveinfo(Location loc, GPX gpx) {

        // Builds two texts for an info popup: the position in s1, and the track data in s2, which
        // stays empty when trackdistance returns false.
        Waypoint wpt;
        Segment seg;
        double distance;
        int k;

        final Popup popup;
        popup = new Popup();

        // position, puis distances
        String s1="";
        String s2="";

        s1 = activity.getResources().getString(R.string.poi_lat)+" : ";
        // Positive latitude gives N and anything else S (0 included), then the absolute value with
        // 5 decimals; example 45.123456 gives "N 45.12346". String.format uses the default locale,
        // so the decimal separator may be a comma.
        s1 = s1 + (loc.getLatitude()>0 ? "N ":"S ") + String.format("%.5f",Math.abs(loc.getLatitude())) + "\n\n";
        // la longitude
        s1 = s1 + activity.getResources().getString(R.string.poi_lon)+" : ";
        s1 = s1 + (loc.getLongitude()>0 ? "E ":"W ") + String.format("%.5f",Math.abs(loc.getLongitude())) + "\n\n";

        // After a true result the code reads gpx.disttrack and the memoi, memoj and memok indexes
        // of the nearest track point.
        if (gpx.trackdistance(loc.getLatitude(), loc.getLongitude())) {
            // Below 1000 (metres, since distances are divided by 1000 for km) the position counts
            // as on the track.
            if (gpx.disttrack<1000) {
                // sur le tracks
                seg = gpx.trk[gpx.memoi].seg[gpx.memoj];
                wpt = seg.wpt[gpx.memok];

                // altitude
                s1 = s1 + activity.getResources().getString(R.string.poi_alt)+" : ";
                s1 = s1 + String.format("%.0f m",wpt.altitude);
                // Altitude of the nearest point followed by the track's minimum and maximum
                // altitude in brackets.
                s1 = s1 + " "+"(" + String.format("%.0f",gpx.optim.getminalt()) + "/" + String.format("%.0f",gpx.optim.getmaxalt()) + ")\n\n";

                // Stage figures are shown when the stage distance differs from the total distance
                // at the current point or at the segment's last point.
                if (wpt.distance != wpt.distanceetape || seg.wpt[seg.wpt.length - 1].distance != seg.wpt[seg.wpt.length - 1].distanceetape) {
                    // distance etape du jour
                    distance = seg.wpt[seg.wpt.length - 1].distanceetape;
                    // The stage end is the first point from the current one on with typeinfo 6;
                    // with none, the segment's last point is used.
                    for (k = gpx.memok; k<seg.wpt.length; k++) {
                        if (seg.wpt[k].typeinfo == 6) {
                            distance = seg.wpt[k].distanceetape; break;
                        }
                    }

                    s2 = activity.getResources().getString(R.string.poi_dist)+" : ";
                    // Example: distanceetape 2345 and distance 12345 give "2.345 km (12.3)".
                    s2 = s2 + String.format("%.3f",wpt.distanceetape / 1000.0) +" km " + "("+ String.format("%.1f", wpt.distance / 1000.0)+")\n\n";
                    s2 = s2 + activity.getResources().getString(R.string.poi_arr)+" : ";
                    // Remaining distance to the stage end, then to the track's end in brackets.
                    s2 = s2 + String.format("%.3f",(distance-wpt.distanceetape) / 1000.0) +" km "+"("+ String.format("%.3f", (gpx.trk[gpx.memoi].distancetotale-wpt.distance)/1000.0) +")\n\n" ;
                } else {
                    s2 = activity.getResources().getString(R.string.poi_dist)+" : ";
                    s2 = s2 + String.format("%.3f",wpt.distance / 1000.0) +" km\n\n";
                    s2 = s2 + activity.getResources().getString(R.string.poi_arr)+" : ";
                    s2 = s2 + String.format("%.3f",(gpx.trk[gpx.memoi].distancetotale-wpt.distance)/1000.0) +"km\n\n";
                }
                // la dénivelée
                s2 = s2 + "Dénivelée positive : "+ String.format("%.0f / %.0f",wpt.denivelee,gpx.trk[gpx.memoi].deniveleetotale)+"m";

            } else {
                // loin de la trace : distance au départ
                s2 = activity.getResources().getString(R.string.poi_dep)+" : ";
                // Away from the track, only the distance to the start and the first track's total
                // climb are shown.
                s2 = s2 + String.format("%.3f",gpx.distdepart/1000) + "km\n\n";
                s2 = s2 + activity.getResources().getString(R.string.poi_deniv)+" : ";
                s2 = s2 + String.format("%.0f",gpx.trk[0].deniveleetotale)+"m";

            }
        }

        // The popup is created only after the texts are built, then filled.
        popup.init(4,null, false, R.layout.fragment_infos, R.drawable.dialog_bg2, 0);
        TextView tv = popup.v.findViewById(R.id.txtinfo1);
        tv.setText(s1);

        tv= popup.v.findViewById(R.id.txtinfo2);
        tv.setText(s2);

        // bouton ok
        ((ImageView) popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.close();
            }
        });
        popup.execute();
        popup.size(Misc.givesize(300),Misc.givesize(450));
    }

    // **********************************************************************************************************************************************************
    // partie pour l'affichage des filtres de sélection
    // **********************************************************************************************************************************************************
    public void filters(Runnable fsuite) {

        // Selections are created on first use with one zero per filter; the array length is fixed
        // then.
        if (gpx.pref.selected ==null) {
            gpx.pref.selected = new int[gpx.pref.filtres.size()];
            for (int i=0; i < gpx.pref.filtres.size(); i++) gpx.pref.selected[i]=0;   // serie de tableau à 0
        }

        final Popup popup = new Popup();
        // fsuite is handed to the popup itself; the OK button below only closes it.
        popup.init(4, fsuite,false,R.layout.fragment_filters,R.drawable.dialog_bg2, 0);

        LinearLayout ll =popup.v.findViewById(R.id.llfilters);
        ll.setBackgroundColor(0xfff0f0f0);    // blanc gris

        for (int i=0; i<gpx.pref.filtres.size(); i++) {

            Filtre filtre = gpx.pref.filtres.get(i);
            TextView tv = new TextView(activity);
            tv.setText(filtre.title);
            tv.setTextSize(12);
            tv.setTextColor(Color.BLACK);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setBackgroundColor(Color.WHITE);
            ll.addView(tv);

            // ajoute un spinner
            Spinner spinner = new Spinner(activity, Spinner.MODE_DROPDOWN);
            // Each filter's items fill a spinner under its title.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.spinner_list_item, filtre.items);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(spinnerArrayAdapter);

            // sélection faite après la mise en place de l'adapter
            spinner.setSelection(gpx.pref.selected[i]);
            // The tag holds the filter's index so the listener writes the chosen position into the
            // matching slot; the initial selection is set before the listener is attached.
            spinner.setTag(i);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Every change is stored immediately, so OK has nothing left to save.
                    gpx.pref.selected[(int)parent.getTag()]=position;
                } @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            ll.addView(spinner);
        }

        // bouton ok
        ((ImageView)popup.v.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.close();
            }
        });

        popup.execute();
        popup.size(Misc.givesize(300),Misc.givesize(450));
    }

    // **********************************************************************************************************************************************************
    // Méthode pour le lien externe
    // **********************************************************************************************************************************************************
    public void waypointlink(Waypoint wpt) {

        // A point without a link does nothing.
        if (wpt.link == null) return;

        //gestion des liens locaux ou http (lien internet)
        if (wpt.link.startsWith("http")) {
            // Web links open in the embedded web view, with the comment box hidden but keeping its
            // space.
            WebView vue = rootview.findViewById(R.id.webview);
            vue.setVisibility(View.VISIBLE);
            FrameLayout flcomment = rootview.findViewById(R.id.flcomment);
            flcomment.setVisibility(View.INVISIBLE);
            MiscWebView.init(vue, wpt.link, true);

        } else {

            // The MIME type comes from the text after the last dot; example "plan.pdf" gives
            // "pdf", hence "application/pdf". A name without a dot uses the whole name, and an
            // unknown extension gives null.
            MimeTypeMap myMime =  MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            File file = Misc.givefile(wpt.link);
            String mimeType = myMime.getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".")+1));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {     // obligatoire à partir de 7.0
                newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                newIntent.setDataAndType(FileProvider.getUriForFile(activity.getBaseContext(), Misc.getpackagename()+".fileProvider", file), mimeType);
            } else {
                newIntent.setDataAndType(Uri.fromFile(file), mimeType);
            }
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // type.
            activity.startActivity(newIntent);
        }
    }

    // pour les strings
    public static String getstring (int numtexte) {
        // Maps codes 1, 2, 3, 10 and 11 to string resources; any other code returns an empty
        // string.
        String s="";

        switch (numtexte) {
            case 1   :  s=activity.getResources().getString(R.string.texte_walk1); break;
            case 2   :  s=activity.getResources().getString(R.string.texte_walk2); break;
            case 3   :  s=activity.getResources().getString(R.string.texte_walk3); break;
            case 10  :  s=activity.getResources().getString(R.string.poi_lat); break;
            case 11  :  s=activity.getResources().getString(R.string.poi_lon); break;
        }
        return s;
    }

    // relance une exception sans la déclarer
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the original exception is
        // thrown as it is; the caller's T is inferred as RuntimeException, so no throws clause is
        // needed, and the return type lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }

}
