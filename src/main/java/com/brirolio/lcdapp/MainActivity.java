/*
 * Runs a location-guided walk and game app in one activity, which shows the map, POI views, relief
 * profile, menus and game overlays by switching a shared static status (STATE_*) and a view slot
 * (INST_*). Startup goes onCreate → suiteoncreate → checkGPS → initfragment → loadpreferences →
 * runspecific, which unpacks a zipped parcours and parses its GPX on a separate thread before
 * playgame picks the first screen. Fused location fixes reach updateUI, which dims the screen,
 * recentres the map and opens nearby POIs, while a compass turns the map bearing. Linked parcours
 * stack up through rootgpx and namegpx, and the back arrow pops them.
 */
package com.brirolio.lcdapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brirolio.gamelib.Game;
import com.brirolio.maplib.Carte;
import com.brirolio.maplib.GPX;
import com.brirolio.maplib.Parcours;
import com.brirolio.maplib.Waypoint;
import com.brirolio.misclib.Alert;
import com.brirolio.misclib.Compass;
import com.brirolio.misclib.HTTPManager;
import com.brirolio.misclib.ListAdapter;
import com.brirolio.misclib.Liste;
import com.brirolio.misclib.Misc;
import com.brirolio.misclib.ParamRunnable;
import com.brirolio.misclib.Photo;
import com.brirolio.misclib.Popup;
import com.brirolio.misclib.Result;
import com.brirolio.misclib.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.brilabex.walk.Common;
import com.brilabex.walk.Profil;
import com.brilabex.walk.Walk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is itself the Play services connection and location listener, the permission
 * callback and every map listener, so each registration in buildGoogleApiClient, onConnected and
 * onMapReady points back here. Most state is static, so the anonymous runnables and callbacks
 * below reach it through MainActivity.activity.
 */
public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        EasyPermissions.PermissionCallbacks, OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMapClickListener {

    /**
     * Values for status. The code only compares them for equality, so they just need to stay
     * distinct. savepreferences also writes the current one under "Status".
     */
    public final int STATE_EDIT = 3;
    public final int STATE_WALK = 4;
    public final int STATE_POI = 8;
    public final int STATE_POIRECORD = 9;
    public final int STATE_POIWALK = 10;
    public final int STATE_LISTPOIWALK = 12;
    public final int STATE_POIWALKFROMLIST = 13;
    public final int STATE_RELIEF = 15;
    public final int STATE_MENUWALK = 16;
    public final int STATE_POIWALKFROMRELIEF = 19;
    /**
     * Indexes into containerview, which is created with NB_INSTANCE entries, so every INST_ value
     * must stay below NB_INSTANCE.
     */
    public static final int INST_MAP = 1;
    public static final int INST_POIVIEW = 3;
    public static final int INST_POIVIEW2 = 5;
    public static final int INST_RELIEF = 7;
    public static final int INST_MENUWALK = 8;
    public static final int INST_INTRO = 11;
    public static final int INST_MENUNEW = 12;
    public static final int NB_INSTANCE = 15;
    /**
     * Values for substatus, set by commonbuttons: SUB_MAP shows the map panel and SUB_RUN shows
     * the game panel over it.
     */
    public static final int SUB_MAP = 201;
    public static final int SUB_RUN = 206;
    public static final int SUB_RUNMAP = 209;
    /**
     * STATE_CREDITS is set by the credits button in bottombar and undone by backarrow, which
     * returns to STATE_MENUNEW.
     */
    public static final int STATE_MENUNEW = 24;
    public static final int STATE_CREDITS = 25;
    /**
     * ARGB colour that showrelief gives the relief profile as its background.
     */
    public static final int Color_Beige = -1184801;
    /**
     * Title of the POI used as the credits page. bottombar offers the link button only when
     * gpx.existpoi finds it, and the POI view shows it for non-walk statuses.
     */
    private static String CREDITS = "#Credits";
    /**
     * Depth of nested parcours opened from a POI. 0 is the top-level parcours;
     * runloadedzipparcours adds one and decrootgpx removes one. Many button and menu choices
     * differ when it is above 0.
     */
    private static int rootgpx = 0;
    /**
     * Last panel chosen by commonbuttons; it is only updated on views that contain the map
     * container.
     */
    public static int substatus = SUB_MAP;
    public static MainActivity activity;
    public static int status;
    /**
     * POI last opened by proximity, list or relief. updateUI compares new hits against it so the
     * same point is not reopened on every fix, and setting it to null re-arms every point.
     */
    private static Waypoint nearwpt;
    private static Waypoint memonearwpt;
    /**
     * False when updateUI found a POI while the activity was hidden; onResume then opens the POI
     * view.
     */
    private static boolean pointdejavu;
    /**
     * Time of the last compass-driven camera move; azimuths arriving within 50 ms of it are
     * dropped.
     */
    private long oldupdatecompass = 0;
    public static Location mCurrentLocation;
    public static Location mLastLocation;
    public static GoogleApiClient mGoogleApiClient;
    public static LocationRequest mLocationRequest;
    private static final long DELAY_ACT = 10000L; // delai d'inactivite avant de recentrer la carte (en ms)
    private static final long DELAY_DIM = 15000L; // delai d'inactivite avant de baisser la luminosite (en ms)
    /**
     * Reset by every maxbright call; updateUI measures DELAY_DIM from it before dimming.
     */
    private static long lastusertouch = 0L; // ms de la derniere action utilisateur
    /**
     * Only stamped by maxbright(true) while the screen is not dimmed; updateUI waits DELAY_ACT
     * after it before following the GPS again.
     */
    private static long lastuserinteract = 0L; // ms de la derniere action utilisateur
    private static final int LOWBRIGHT = 10; // Niveau de bright lors de tombe en inactivite
    public static Alert alert;
    public static Result result;
    public static Common common;
    public static Misc misc;
    public static Photo photo;
    public static Profil profil;
    private static Compass compass;
    public static Carte carte;
    /**
     * Map centre that prepamap uses when no last known location is available.
     */
    private static final double LAT_CENTRE = 46.70;
    private static final double LNG_CENTRE = 2.50;
    public static Popup popup;
    public static Liste[] liste;
    public static GPX gpx;
    public static View rootview;
    public static View[] containerview;
    public static View[] containerviewgame;
    public static Game game;
    public static Parcours choosenparcours;
    public static User user;
    /**
     * Current and previous view slots. changeinstance moves instance into oldinstance,
     * cleancontainer keeps the previous view cached, and the animation choice depends on the pair.
     */
    private static int instance;
    private static int oldinstance;
    public static HTTPManager httpmanager;
    private static ProgressBar pbar;
    public static Walk walk;
    public static Waypoint currentwpt;
    /**
     * Desired and fastest update intervals for the high-accuracy location request built in
     * initfragment.
     */
    private static final int LOCALISATION_INTERVAL = 1000; // en ms
    private static final int LOCALISATION_INTERVAL_MINI = 500; // en ms
    /**
     * onCreate stops the app when the files directory has fewer free megabytes than this.
     */
    private static final int MINSIZEAVAIL = 200; // en Mo
    /**
     * True between onResume and onPause; updateUI only switches to the POI view while it is true.
     */
    private static boolean appvisible;
    /**
     * Font files handed to common.setfonts before the intro and the parcours menu are drawn.
     */
    private static final String[] FONTS = {"Niconne-Regular.ttf", "Montserrat-SemiBold.otf", "Montserrat-Regular.otf", "Montserrat-Light.otf"};
    /**
     * playhandler fires play three seconds after the intro appears, and playdone stops play from
     * running twice when the user also taps.
     */
    private static Handler playhandler;
    private static boolean playdone;

    /**
     * Request codes: the first comes back in onActivityResult, and the permission codes tie each
     * EasyPermissions request to its annotated method.
     */
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GPS = 1006;
    static final int REQUEST_PERMISSION_CAMERA = 1007;
    static final int REQUEST_PERMISSION_MICRO= 1008;
    static final int REQUEST_PERMISSION_FILE = 1009;

    /**
     * Text size passed to common.initintrowalk for the intro tagline.
     */
    private static final int TEXTINTROSIZE = 80;

    /**
     * Current relief zoom factor. Each pinch step multiplies it, and it is reset to 1 whenever the
     * relief opens.
     */
    private static float mScale = 1.f;
    private static ScaleGestureDetector mScaleDetector;
    private static GestureDetector gestureDetector;
    /**
     * Duration in ms of both the slide-up and the zoom view transitions.
     */
    private final int ANIM_DURATION = 400;

    /**
     * Describe the bundled parcours for runspecific: begincode is its code, basename its zip base
     * name, datezip its creation date (parsed by Misc.strtodate) and titre its description.
     */
    private String basename = "lcda", begincode = "lcda", datezip = "2020-05-16", titre = "#Les Chambres d'Aimé#";
    /**
     * When this is non-empty, runspecific unzips this file instead of checking begincode through
     * Parcours.checkcodeuser.
     */
    private String zipinasset = "lcda.zip"; // Si le begincode est ds ce zip

    // Passage du jeu en plein ecran, aux proportions du jeu
    private Runnable fullscreen = new Runnable() {
        @Override
        public void run() {
            // Handed to the game as game.fullscreen: shows the map slot with the game panel, then
            // hides the editor, credits, scale and bottom row and paints the background black.
            changeinstance(INST_MAP);
            commonbuttons(SUB_RUN);
            rootview.findViewById(R.id.flwysiwyg).setVisibility(View.GONE);
            rootview.findViewById(R.id.credits).setVisibility(View.INVISIBLE);
            rootview.findViewById(R.id.scale).setVisibility(View.INVISIBLE);
            // The bottom row is set GONE rather than INVISIBLE. bottombar only re-shows the row
            // when it is not GONE, so it stays hidden for the whole full-screen game.
            findViewById(R.id.baserow).setVisibility(View.GONE);
            rootview.findViewById(R.id.llcomplet).setBackgroundColor(activity.getResources().getColor(R.color.black));
            // Fits the game's normalized aspect ratio to the screen, first by width and then by
            // height if too tall. For a 2000×1080 screen and a 1600×900 game, height =
            // 900·2000/1600 = 1125 > 1080, so height becomes 1080 and width 1600·1080/900 = 1920.
            int width = Misc.width;
            int height = game.getnormheight() * width / game.getnormwidth();
            if (height > Misc.height) {
                height = Misc.height;
                width = game.getnormwidth() * height / game.getnormheight();
            }
            FrameLayout fran = (FrameLayout) rootview.findViewById(R.id.framerun);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = width;
            params.height = height;
            // Centres the frame vertically. When the gap above would be under 25 scaled units, the
            // frame is pushed to the bottom instead, so top = Misc.height − height. In the example
            // above top is 0 and the left margin is (2000 − 1920)/2 = 40.
            int top = (Misc.height - height) / 2;
            if (top < Misc.givesize(25)) {
                if (Misc.givesize(25) + (Misc.height - height - Misc.givesize(25)) / 2 + height > Misc.height) {
                    int maxheight = Misc.height;
                }
                top = Misc.height - height;
            }
            params.setMargins((Misc.width - width) / 2, top, 0, 0);
            fran.setLayoutParams(params);
            rootview.findViewById(R.id.framerun).setVisibility(View.VISIBLE);
            // The map container gets the same size and margins as the game frame, so the two
            // overlap exactly.
            RelativeLayout rel = (RelativeLayout) rootview.findViewById(R.id.relativemap);
            FrameLayout.LayoutParams paramsrel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramsrel.width = width;
            paramsrel.height = height;
            paramsrel.setMargins((Misc.width - width) / 2, top, 0, 0);
            rel.setLayoutParams(paramsrel);
        }
    };

    // Retour de l'affichage normal apres le plein ecran
    private Runnable endfullscreen = new Runnable() {
        @Override
        public void run() {
            // The height leaves 50 scaled units for the bottom row and adds the status bar height
            // back, because removeactionbar pulls the layout up under the status bar.
            int width = Misc.width;
            int height = Misc.height - Misc.givesize(50) + Misc.statusbar;
            FrameLayout fran = (FrameLayout) rootview.findViewById(R.id.framerun);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = width;
            params.height = height;
            params.setMargins(0, 0, 0, 0);
            fran.setLayoutParams(params);
            rootview.findViewById(R.id.framerun).setVisibility(View.INVISIBLE);
            RelativeLayout rel = (RelativeLayout) rootview.findViewById(R.id.relativemap);
            FrameLayout.LayoutParams paramsrel = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramsrel.width = width;
            paramsrel.height = height;
            paramsrel.setMargins(0, 0, 0, 0);
            rel.setLayoutParams(paramsrel);
            rootview.findViewById(R.id.credits).setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.scale).setVisibility(View.VISIBLE);
            findViewById(R.id.baserow).setVisibility(View.VISIBLE);
            rootview.findViewById(R.id.llcomplet).setBackgroundColor(activity.getResources().getColor(R.color.blanc));
            // If a game with a first sequence is loaded, control goes to backarrow(false), which
            // may run the game's backpress sequence or pop a nested parcours. Otherwise the map is
            // shown again, backarrow(true) closes any POI state, and lastusertouch restarts the
            // dim countdown.
            if (!game.isempty() && game.hasfirstsequence()) {
                backarrow(false);
                return;
            }
            changeinstance(INST_MAP);
            backarrow(true);
            lastusertouch = System.currentTimeMillis();
        }
    };

    /**
     * Given to the game as checkcamera. It starts the permission chain camera → microphone →
     * storage, which ends by running game.checkcameraback.
     */
    private Runnable checkcamera = new Runnable() {
        @Override
        public void run() {
            checkCamera();
        }
    };

    private Runnable launchvuforia = new Runnable() {
        @Override
        public void run() {
        }
    };

    private ParamRunnable launch360 = new ParamRunnable(null) {
    };

    /**
     * Methode executee pour lancer le mode Terminal, ou cas specifique
     */
    private void runspecific() {
        // Uses the parcours saved in preference slot 0 if it has a code and its zip is on disk.
        // Otherwise it unpacks the bundled zip, or checks begincode when there is none. Every path
        // ends in runloadedparcours with dodelete and eraseparcours set, so the zip is unpacked
        // again and the default target is STATE_MENUWALK.
        choosenparcours = new Parcours();
        choosenparcours.loadpref(Misc.activity,0);
        if (choosenparcours.code != null && !choosenparcours.code.isEmpty() && Misc.givefile(choosenparcours.name+".zip").exists()) {
            runloadedparcours(null, true, true, -1);
        } else {
            if (!zipinasset.isEmpty()) {
                Misc.unzip(Misc.givefile(zipinasset),"","");
                // Builds the parcours from the fixed fields and saves it to slot 0, so the next
                // start takes the first branch.
                choosenparcours = new Parcours();
                choosenparcours.code = begincode;
                choosenparcours.name = basename;
                choosenparcours.creation = Misc.strtodate(datezip,2);
                choosenparcours.desc = titre;
                choosenparcours.savepref(Misc.activity,0);
                runloadedparcours(null, true, true, -1);
            } else {
                Parcours.checkcodeuser(begincode, 0, false, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        // On success the returned Parcours becomes choosenparcours before loading.
                        // The second ParamRunnable runs on failure and closes the whole process.
                        choosenparcours = (Parcours) param;
                        runloadedparcours(null,true, true, -1);
                    }
                }, new ParamRunnable(null) {
                    @Override
                    public void run() {
                        Misc.activity.finish();
                        System.exit(0);
                    }
                }, Misc.activity.getResources().getString(R.string.txt_main5), Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis2), Misc.activity.getResources().getString(R.string.txt_avis2));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity and misc are set before anything else, because the runnables and callbacks in
        // this class read the static activity.
        activity = this;
        misc = new Misc(activity);
        Misc.debug("Begin",false);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Misc.initMetrics(metrics, 0);

        // Reads the platform status_bar_height dimension. When it is missing, the code falls back
        // to 24 dp from Android M on and 25 dp before, rounded up: at density 2.75, 24 dp gives
        // ceil(66.0) = 66 px.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            Misc.statusbar = activity.getResources().getDimensionPixelSize(resourceId);
        } else {
            int def = 25;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) def = 24;
            Misc.statusbar = (int) Math.ceil(def * activity.getResources().getDisplayMetrics().density);
        }

        user = new User();
        user.init(activity);

        alert = new Alert(activity);
        common = new Common(activity);
        photo = new Photo(activity);

        compass = new Compass(this);
        Compass.CompassListener compassListener = new Compass.CompassListener() {
            @Override
            public void onNewAzimuth(float azimuth) {
                // The map bearing turns only in walk status with the compass option on, and at
                // most once per 50 ms, so sensor bursts do not flood moveCamera.
                if (status != STATE_WALK) return;
                if (!Carte.compasson) return;
                if (System.currentTimeMillis() - oldupdatecompass < 50) return; // derniere orientation il y a moins de 50ms
                oldupdatecompass = System.currentTimeMillis();
                updateCamera(azimuth);
            }
        };
        compass.setListener(compassListener);

        Misc.videcache(true, true);

        // memo brightness ecran d'origine
        ContentResolver cResolver = getContentResolver();
        try {
            // Both values start at the system brightness, brought from its 0-255 scale to 0-100. If
            // the setting cannot be read, both stay 0.
            brightnessinstant = brightnessori = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS) * 100 / 255;
        } catch (Settings.SettingNotFoundException e) {
        }

        // Memoire disponible (ne pas lancer si trop faible)
        File filesdir = new File(getApplicationContext().getFilesDir().getAbsoluteFile().toString());
        // Free space of the files directory in MiB, rounded. 150,000,000 bytes gives 143, which is
        // under MINSIZEAVAIL, so the alert closes the app and onCreate stops here.
        long freemb = Math.round(filesdir.getFreeSpace() / (1024 * 1024.0));
        if (freemb < MINSIZEAVAIL) {
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main12), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    finish();
                    System.exit(0);
                }
            }, null);
            return;
        }

        // Google Service Availables ?
        if (!isGooglePlayServicesAvailable()) {
            // Without Play services, the alert's action tries to resolve them. suiteoncreate then
            // runs only from acquireGooglePlayServices or onActivityResult.
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main8), 1, new ParamRunnable(null) {
                @Override
                public void run() {
                    acquireGooglePlayServices();
                }
            }, null);
            return;
        }
        // Reached only when both the storage check and the Play services check pass.
        suiteoncreate();
    }

    /**
     * Builds an empty Game and hands it the activity runnables it calls back for full screen,
     * camera and the 360 launch, plus the shared HTTP manager. endmodule calls this again to reset
     * the game.
     */
    private void initgame() {
        game = new Game();
        game.activity = activity;
        game.fullscreen = fullscreen;
        game.endfullscreen = endfullscreen;
        game.checkcamera = checkcamera;
        game.launchvuforia = launchvuforia;
        game.launch360 = launch360;
        Game.httpmanager = httpmanager;
    }

    /**
     * Creates the map, GPX and UI helpers and resets status to 0 so initfragment will load
     * preferences. It then connects the location client and asks for fine-location permission;
     * initfragment runs only once that permission is held.
     */
    private void suiteoncreate() {
        gpx = new GPX(activity);
        carte = new Carte(activity);
        carte.withfiltre = true;
        carte.setgpx(gpx);
        popup = new Popup(activity);
        result = new Result(activity);
        profil = new Profil(activity);

        httpmanager = new HTTPManager(activity);
        walk = new Walk(activity);
        initgame();

        status = 0;
        nearwpt = null;
        rootgpx = 0;

        // Google Api Client
        buildGoogleApiClient();
        // Without a client, the app stays on this alert and the rest of startup does not run.
        if (mGoogleApiClient == null) {
            Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main9));
            return;
        }
        mGoogleApiClient.connect();

        // Fin de demarrage de l'application
        checkGPS();
    }

    /**
     * Runs once fine-location permission is held. It sets up gestures and the location request,
     * inflates the main layout and the view-slot arrays, then loads the saved map state and the
     * parcours.
     */
    private void initfragment() {
        createdetector();

        // location service requests
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(LOCALISATION_INTERVAL);
        mLocationRequest.setFastestInterval(LOCALISATION_INTERVAL_MINI);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // containerview and containerviewgame must exist before loadpreferences calls
        // changeinstance and commonbuttons.
        setContentView(R.layout.activity_main);
        containerview = new View[NB_INSTANCE];
        containerviewgame = new View[3];
        pbar = (ProgressBar) findViewById(R.id.progressbar);
        removeactionbar();

        // generic is private and not assigned after its initializer, so the parcours list check
        // always runs here.
        if (!generic) Parcours.checkall(1);
        // status is still 0 on the path from suiteoncreate, and loadpreferences then moves it to
        // STATE_EDIT.
        if (status == 0) loadpreferences();

        // GPS
        LocationManager lManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // If the GPS provider is off, an alert offers to open the location settings; startup
        // continues either way.
        boolean gpsStatus = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsStatus) {
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main6), 2, new ParamRunnable(null) {
                @Override
                public void run() {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }, null);
        }
        // The client may have connected before the permission was granted: ask for the fixes now.
        if (mGoogleApiClient.isConnected()) onConnected(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape goes full screen with no margin. Portrait clears the flag and pulls the layout
        // up by the status bar height, as removeactionbar does.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            CoordinatorLayout coord = (CoordinatorLayout) activity.findViewById(R.id.coordinatorlayout);
            DrawerLayout.LayoutParams paramscoord = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramscoord.setMargins(0, 0, 0, 0);
            coord.setLayoutParams(paramscoord);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Le top du layout se cale sur le haut de la fenetre, alors qu'il etait prevu pour etre en dessous de la statusbar
            CoordinatorLayout coord = (CoordinatorLayout) activity.findViewById(R.id.coordinatorlayout);
            DrawerLayout.LayoutParams paramscoord = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramscoord.setMargins(0, -Misc.statusbar, 0, 0);
            coord.setLayoutParams(paramscoord);
        }

        Misc.rotate();

        // Remettre l'etat precedent
        playgame();
    }

    /**
     * Brightness in percent, 0–100. brightnessori is the system level read in onCreate;
     * brightnessinstant is the level currently applied, which updateUI lowers and maxbright
     * restores. The two are equal exactly when the screen is not dimmed.
     */
    public static int brightnessinstant;
    public static int brightnessori;

    /**
     * Restores full brightness and restarts the dim countdown. With interact set and the screen
     * not dimmed, it also stamps lastuserinteract, which delays the GPS recentering by DELAY_ACT.
     */
    private void maxbright(boolean interact) {
        if (interact) {
            if (brightnessinstant == brightnessori) {
                lastuserinteract = System.currentTimeMillis();
            }
        }
        lastusertouch = System.currentTimeMillis();
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        brightnessinstant = brightnessori;
        layout.screenBrightness = brightnessinstant / 100.0f;
        getWindow().setAttributes(layout);
    }

    /**
     * Puts the window back to the original level without touching the timers. Every non-map view
     * and onPause use it.
     */
    private void restorebright() {
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = brightnessori / 100.0f;
        getWindow().setAttributes(layout);
    }

    /**
     * Reprend le parcours principal precedent
     */
    private void decrootgpx() {
        // Ends any running game of the nested parcours, then pops one level. With namegpx
        // ["a","b"] and rootgpx 2, rootgpx becomes 1, "b" is dropped and "a" reloads. At depth 0,
        // fi stays null and runloadedparcours falls back to choosenparcours.name.
        if (!game.isempty()) game.forceend(); // si game dans un parcours root
        String fi = null;
        rootgpx--;
        if (rootgpx > 0) {
            namegpx.remove(namegpx.size() - 1);
            fi = namegpx.get(namegpx.size() - 1);
        }
        // With eraseparcours true, runloadedparcours re-extracts the tiles from the zip after this
        // delete. With a negative modecarte, the GPX already on disk is parsed as is.
        if (gpx.pref.modecarte >= 0) {
            // Evite de garder les tiles du precedent
            Misc.deletefiledir(Misc.givefile("tiles"));
            runloadedparcours(fi, false, true, STATE_WALK);
        } else {
            runloadedparcours(fi, false, false, STATE_WALK);
        }
    }

    /**
     * Handles one step back and returns true when it did. The fixed cases come first: credits,
     * relief, and a top-level map or list go to the menu, and a POI opened from the map, list or
     * relief returns to where it was opened. With dogame false it then tries the nested and game
     * cases. A false result makes onBackPressed ask whether to quit.
     */
    private boolean backarrow(boolean dogame) {
        if (status == STATE_CREDITS) {
            common.closeviewpoi();
            changestatus(STATE_MENUNEW);
            return true;
        } else if (status == STATE_RELIEF && gpx.hastrack()) {
            changestatus(STATE_MENUNEW);
            return true;
        } else if ((status == STATE_WALK || status == STATE_LISTPOIWALK) && gpx.hastrack() && rootgpx == 0) {
            // retour de la carte ou de la liste au menu
            if (status == STATE_WALK) Carte.memopoint();
            changestatus(STATE_MENUNEW);
            return true;
        } else if (status == STATE_POIWALK) {
            common.closeviewpoi();
            status = STATE_WALK;
            Carte.gothere = true;
            changeinstance(INST_MAP);
            return true;
        } else if (status == STATE_POIWALKFROMLIST) {
            common.closeviewpoi();
            status = STATE_LISTPOIWALK;
            changeinstance(INST_POIVIEW2);
            return true;
        } else if (status == STATE_POIWALKFROMRELIEF) {
            common.closeviewpoi();
            status = STATE_RELIEF;
            changeinstance(INST_RELIEF);
            return true;
        } else if (!dogame) {
            // In a nested parcours, a game without a backpress sequence needs confirmation before
            // popping a level. A running game with one gets its backpress sequence, and otherwise
            // the level pops at once.
            if (rootgpx != 0) {
                // Sequence specifique avec back
                if (!game.isempty() && (game.hasinitsequence() || game.hasfirstsequence())) {
                    if (!game.hasbacksequence()) {
                        Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main7), 2, new ParamRunnable(null) {
                            @Override
                            public void run() {
                                decrootgpx();
                            }
                        }, null);
                    } else if (Game.isrunning()) {
                        game.runseqalone("backpress", null);
                    } else {
                        decrootgpx();
                    }
                } else {
                    decrootgpx();
                }
                return true;
            } else if (!game.isempty() && (game.hasinitsequence() || game.hasfirstsequence())) {
                // Sequence avec back a appliquer
                if (game.hasbacksequence()) {
                    game.runseqalone("backpress", null);
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    private void endmodule() {
        boolean versionadio;
        try {
            // versionadio is true only for the package name compared here; any other package quits
            // once back at the top level.
            String packname = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
            versionadio = packname.equalsIgnoreCase("com.brirolio.gpx2");
        } catch (PackageManager.NameNotFoundException e) {
            versionadio = false;
        }
        // Saves state and quits when not in that package at top level, or when neither GPX nor
        // game is loaded. Otherwise it drops the parcours and game, removes every view but the
        // map, and restarts through playgame, which calls runspecific when both are empty.
        if ((!versionadio && rootgpx <= 0) || (gpx.isempty() && game.isempty())) {
            savepreferences(false);
            finish();
            System.exit(0);
            return;
        }
        // recharger le parcours par defaut
        gpx = new GPX(activity);
        initgame();
        fullcleancontainer();
        playgame();
    }

    @Override
    public void onBackPressed() {
        // The drawer closes first. Otherwise backarrow gets the press, and only when it handles
        // nothing does a confirmation lead to endmodule.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (!backarrow(false)) {
            Alert.alerte(activity.getResources().getString(R.string.txt_avis3), activity.getResources().getString(R.string.txt_main7), 2, new ParamRunnable(null) {
                @Override
                public void run() {
                    endmodule();
                }
            }, null);
        }
    }

    /**
     * Stack of base names of nested parcours, one per rootgpx level. runloadedzipparcours pushes
     * and decrootgpx pops.
     */
    private static ArrayList<String> namegpx;
    /**
     * Name of the GPX inside the zip being loaded. It is shared between the worker and UI steps of
     * loadzipthread and with runloadedparcours.
     */
    private static String namegpxinzip;

    // load zip + add tile + call loadgpxthread
    private void loadzipthread(final File file, final int nstatus) {
        // Unzips on a new thread, then goes back to the UI thread to load the GPX. A negative
        // nstatus means the default target, STATE_MENUWALK.
        showprogressbar();
        new Thread(new Runnable() {
            @Override
            public void run() {
                namegpxinzip = Misc.findinzip(file,".gpx");
                // Without a .gpx entry, the name comes from the zip: "walk.zip" gives "walk.gpx".
                if (namegpxinzip == null) {
                    namegpxinzip = file.getName();
                    namegpxinzip = namegpxinzip.substring(0,namegpxinzip.length() - 4);
                    namegpxinzip = namegpxinzip + ".gpx";
                }
                if (rootgpx > 0)
                    Misc.unzip(file, "", null);
                else Misc.unzip(file, "", "");
                // A second archive named after the zip plus "x" (for "walk.zip", "walk.zipx") is
                // unpacked too when present.
                if (Misc.givefile(file.getName() + "x").exists())
                    Misc.unzip(Misc.givefile(file.getName() + "x"), "", "");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        File filegpx = Misc.givefile(namegpxinzip);
                        // Nested parcours go back through runloadedparcours with the GPX name
                        // minus ".gpx" and target STATE_MENUNEW. Top-level ones parse the GPX
                        // directly.
                        if (rootgpx > 0) runloadedparcours(namegpxinzip.substring(0,namegpxinzip.length() - 4), false, false, STATE_MENUNEW);
                        else if (nstatus < 0) loadgpxthread(filegpx,true, activity.STATE_MENUWALK);
                        else loadgpxthread(filegpx,true, nstatus);
                    }
                });
            }
        }).start();
    }

    private void runloadedzipparcours(String name) {
        // Opens a linked parcours one level deeper. A name such as "walk2.gpx" pushes "walk2" and
        // loads "walk2.zip", clearing the tiles folder first when that zip holds tiles. Since
        // rootgpx is now above 0, loadzipthread ends in runloadedparcours toward STATE_MENUNEW.
        rootgpx++;
        if (namegpx == null) namegpx = new ArrayList<>();
        namegpx.add(name.substring(0,name.length()-4)); // se souvenir du gpx touche

        File file = Misc.givefile(name.substring(0,name.length()-4)+".zip");
        namegpxinzip = Misc.findinzip(file,".gpx");
        if (Misc.tileinzip(file)) Misc.deletefiledir(Misc.givefile("tiles"));
        loadzipthread(file,-1);
    }

    private void runloadedparcours (String name, boolean dodelete, boolean eraseparcours,  final int nstatus) {
        // charger le parcours par defaut
        if (name == null) name = choosenparcours.name;
        File file = Misc.givefile(name+".zip");
        boolean erasetiles = (eraseparcours && Misc.tileinzip(file));
        if (erasetiles) Misc.deletefiledir(Misc.givefile("tiles"));

        namegpxinzip = Misc.findinzip(file,".gpx");
        if (namegpxinzip == null) namegpxinzip = name+".gpx";
        file = Misc.givefile(namegpxinzip);
        // The zip is fully unpacked when its GPX is missing or dodelete is set. Background and
        // logo are removed first, so a zip without them leaves none from the previous parcours.
        // This path passes -1, while the tiles path and the direct parse pass nstatus on.
        if (!file.exists() || dodelete) {
            // le charger s'il n'y est pas
            Misc.givefile("background.jpg").delete();
            Misc.givefile("logo.png").delete();
            loadzipthread(Misc.givefile(name+".zip"),-1);
        } else {
            // decharger tiles puis gpx
            if (erasetiles) loadzipthread(Misc.givefile(name+".zip"), nstatus);
            else loadgpxthread(file,true,nstatus);
        }
    }

    private void optimmemory() {
        // Called on every view switch from changeinstance.
        System.gc();
        checkmemory();
    }

    private void checkmemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
    }

    public void changestatus(int nstatus) {
        // Sets the status, saves the map point when leaving the map, and shows the matching view.
        // STATE_MENUNEW resolves itself: with a track it shows the menu only at top level and goes
        // to walk when nested, a menu-style GPX goes to the list, and anything else goes to walk.
        misc.initcutout();
        if (nstatus == STATE_MENUNEW) {
            status = nstatus;
            carte.memopoint();
            if (gpx.hastrack()) {
                if (rootgpx > 0)
                    changestatus(STATE_WALK);
                else
                    changeinstance(INST_MENUNEW);
            } else if (gpx.ismenu()) {
                changestatus(STATE_LISTPOIWALK);
            } else {
                changestatus(STATE_WALK);
            }
        } else if (nstatus == STATE_RELIEF) {
            status = nstatus;
            carte.memopoint();
            changeinstance(INST_RELIEF);
        } else if (nstatus == STATE_POIWALKFROMLIST || nstatus == STATE_POIWALKFROMRELIEF || nstatus == STATE_POIWALK || nstatus == STATE_POI || nstatus == STATE_POIRECORD) {
            // Every POI-type status clears currentwpt and opens the POI view, which picks the
            // point from nearwpt or the map's remembered point.
            currentwpt = null;
            status = nstatus;
            changeinstance(INST_POIVIEW);

        } else if (nstatus == STATE_MENUWALK) {
            status = nstatus;
            carte.memopoint();
            // At top level the intro is shown with its 3-second auto start; nested parcours skip
            // it and go to the menu.
            if (rootgpx == 0)
                changeinstance(INST_INTRO);
            else
                changeinstance(INST_MENUNEW);

        } else if (nstatus == STATE_LISTPOIWALK) {
            status = nstatus;
            carte.memopoint();
            // The list is rebuilt on each entry so filters apply. If listpoi returns null, an
            // alert shows, status is already changed, and the view stays as it was.
            liste = gpx.listpoi(true,null, true);
            if (liste == null) {
                Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_avis7));
                return;
            }
            changeinstance(INST_POIVIEW2);

        } else if (nstatus == STATE_WALK) {
            status = nstatus;
            Carte.gothere = true;
            changeinstance(INST_MAP);
        }
    }

    private void cleancontainer () {
        // supprimer les containers des vues precedentes
        for (int i=0; i<NB_INSTANCE;i++) {
            if (containerview[i] == null) continue;
            if (containerview[i].getVisibility() != View.VISIBLE) continue;
            if (i == instance) continue;
            containerview[i].setVisibility(View.INVISIBLE);
            if (i != INST_INTRO && i != INST_MAP && i != oldinstance) {
                // sauf intro, carte et vue precedente qu'on garde
                ((FrameLayout) findViewById(R.id.container)).removeView(containerview[i]);
                containerview[i] = null;
            }
        }
        if (instance != INST_INTRO) {
            if (containerview[INST_INTRO] != null) {
                ((RelativeLayout) findViewById(R.id.containerall)).removeView(containerview[oldinstance]);
                containerview[INST_INTRO] = null;
            }
        }
    }

    private void fullcleancontainer () {
        // Hides every slot and frees all views except the map's; endmodule uses it before
        // reloading.
        for (int i=0; i<NB_INSTANCE;i++) {
            if (containerview[i] == null) continue;
            containerview[i].setVisibility(View.INVISIBLE);
            if (i != INST_MAP) {
                ((FrameLayout) findViewById(R.id.container)).removeView(containerview[i]);
                containerview[i] = null;
            }
        }
        if (containerview[INST_INTRO] != null) {
            ((RelativeLayout) findViewById(R.id.containerall)).removeView(containerview[INST_INTRO]);
            containerview[INST_INTRO] = null;
        }
    }

    private void showprogressbar () {
        pbar.bringToFront();
        pbar.setVisibility(View.VISIBLE);
    }

    /**
     * Affiche la vue correspondant a l'instance demandee
     */
    public void changeinstance(int ninstance) {
        // Shifts the slot history; cleancontainer and the animation choice below read both values.
        oldinstance = instance;
        instance = ninstance;

        optimmemory();

        ((FrameLayout) Misc.activity.findViewById(R.id.container)).setVisibility(View.VISIBLE);
        showprogressbar();
        // Common gets its params here for preparelayout, and again below once rootview points at
        // the new view.
        common.setparams(rootview,gpx,game);
        boolean newvue = false;
        // A slot with no cached view is inflated: the intro goes into containerall over
        // everything, other slots into container. A cached view is re-attached only if it was
        // removed. newvue records an attachment, which the menu uses to wire its buttons only
        // then.
        if (containerview[instance] == null) {
            newvue = true;
            LayoutInflater linf = getLayoutInflater();
            FrameLayout bodycont = (FrameLayout) findViewById(R.id.container);
            RelativeLayout bodyallcont = (RelativeLayout) findViewById(R.id.containerall);
            switch (instance) {
                case INST_INTRO:
                    rootview = common.preparelayout(Common.COMMON_INTRO, linf, bodyallcont);
                    break;
                case INST_MAP:
                    rootview = linf.inflate(R.layout.fragment_map, bodycont, false);
                    break;
                case INST_POIVIEW:
                    rootview = common.preparelayout(Common.COMMON_VIEW, linf, bodycont);
                    break;
                case INST_RELIEF:
                    rootview = common.preparelayout(Common.COMMON_RELIEF, linf, bodycont);
                    break;
                case INST_POIVIEW2:
                    rootview = common.preparelayout(Common.COMMON_LIST, linf, bodycont);
                    break;
                case INST_MENUWALK:
                    rootview = common.preparelayout(Common.COMMON_WALK, linf, bodycont);
                    break;
                case INST_MENUNEW:
                    rootview = common.preparelayout(Common.COMMON_MENU, linf, bodycont);
                    break;
            }
            containerview[instance] = rootview;
            if (instance == INST_INTRO) bodyallcont.addView(rootview);
            else bodycont.addView(rootview);
        } else {
            rootview = containerview[instance];
            if (instance == INST_INTRO) {
                RelativeLayout bodyallcont = (RelativeLayout) findViewById(R.id.containerall);
                int i;
                for (i = 0; i < bodyallcont.getChildCount(); i++) {
                    if (bodyallcont.getChildAt(i) == rootview) break;
                }
                if (i == bodyallcont.getChildCount()) {
                    bodyallcont.addView(rootview);
                }
                newvue = true;
            } else {
                FrameLayout cont = (FrameLayout) findViewById(R.id.container);
                int i;
                for (i = 0; i < cont.getChildCount(); i++) {
                    if (cont.getChildAt(i) == rootview) break;
                }
                // eviter si precedemment insere
                if (i == cont.getChildCount()) {
                    cont.addView(rootview);
                    newvue = true;
                }
            }
            rootview.setVisibility(View.VISIBLE);
        }
        game.setrootview(rootview);
        common.setparams(rootview,gpx,game);


        switch (instance) {
            case INST_MAP:
                // The map restores full brightness. The map fragment and its onMapReady callback
                // are set up only once; later visits redraw markers and trace, except when coming
                // back from the intro.
                maxbright(false);
                if (!Carte.ismaploaded()) {
                    Carte.createMapFragment(R.id.map);
                    Carte.mapFragment.getMapAsync(activity);
                } else {
                    if (oldinstance != INST_INTRO) {
                        gpx.preparemarkers();
                        Carte.resettrace(true);
                    }
                }
                Carte.view = rootview;
                break;

            case INST_POIVIEW:
                restorebright();
                if (status == STATE_POIWALK || status == STATE_POIWALKFROMLIST || status == STATE_POIWALKFROMRELIEF) {
                    // A POI reached by proximity, list or relief shows nearwpt, or the map's
                    // remembered point when nearwpt is null. If that point opens another GPX at
                    // once, the view is hidden and launchothergpx loads it instead.
                    Waypoint wpt = nearwpt != null ? nearwpt : gpx.memopoint();
                    currentwpt = wpt;
                    memonearwpt = wpt;
                    pointdejavu = true;
                    if (wpt.immediategpx() != null) {
                        rootview.setVisibility(View.INVISIBLE);
                        launchothergpx();
                        return;
                    }
                    common.viewpoint(wpt);
                } else {
                    // Other POI statuses, such as the credits button, show the #Credits point when
                    // the GPX has one.
                    Waypoint wpt = gpx.existpoi(CREDITS);
                    if (wpt != null) {
                        common.viewpoint(wpt);
                    }
                }
                break;

            case INST_POIVIEW2:
                restorebright();
                initlistdialog();
                break;

            case INST_MENUWALK:
                restorebright();
                initmenuwalk();
                break;

            case INST_INTRO:
                restorebright();
                initintrowalk();
                if (Carte.ismaploaded()) {
                    gpx.preparemarkers();
                    Carte.resettrace(true);
                }
                break;

            case INST_MENUNEW:
                if (newvue) {
                    initintromenunew(rootview);
                }
                break;

            case INST_RELIEF:
                restorebright();
                showrelief(0, 0, true, true);
                break;
        }

        // Barre du bas
        bottombar();

        // With neither GPX nor game loaded, the map stays hidden and the progress bar goes away
        // without any transition.
        if (gpx.isempty() && game.isempty() && instance == INST_MAP) {
            rootview.setVisibility(View.INVISIBLE);
            pbar.setVisibility(View.GONE);
            return;
        }

        // Without a track, switching between map and list zooms in from the centre. The POI view,
        // relief, a list not reached from a POI, and a map not reached from a POI or the intro
        // slide up; everything else zooms. Each path hides the progress bar shown at the start.
        if (!gpx.hastrack() && ((instance == INST_POIVIEW2 && oldinstance == INST_MAP) || ((instance == INST_MAP) && oldinstance == INST_POIVIEW2))) {
            // zoom entre carte et liste
            rootview.bringToFront();
            rootview.setVisibility(View.VISIBLE);
            animzoom(rootview);
            pbar.setVisibility(View.GONE);
        } else if (instance == INST_POIVIEW || (instance == INST_POIVIEW2 && oldinstance != INST_POIVIEW) || instance == INST_RELIEF || (instance == INST_MAP && oldinstance != INST_POIVIEW && oldinstance != INST_INTRO)) {
            rootview.bringToFront();
            rootview.setVisibility(View.VISIBLE);
            animmontante(rootview);
            pbar.setVisibility(View.GONE);
        } else {
            rootview.bringToFront();
            rootview.setVisibility(View.VISIBLE);
            rootview.setVisibility(View.VISIBLE);
            animzoom(rootview);
            pbar.setVisibility(View.GONE);
        }

    }

    private void animmontante(final View rv) {
        // Slides the view up from one screen height below. cleancontainer runs only when the slide
        // ends, so the old view stays behind it for the whole duration.
        TranslateAnimation translate = new TranslateAnimation(0, 0, Misc.height, 0);
        translate.setDuration(ANIM_DURATION);
        translate.setFillAfter(false);
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                cleancontainer();
                rootview.setVisibility(View.VISIBLE);
                rootview.bringToFront();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rv.startAnimation(translate);
    }

    private void animzoom(final View rv) {
        // Grows the view from 1% to full size around the screen centre, with the same end step as
        // animmontante.
        ScaleAnimation zoom = new ScaleAnimation(0.01f, 1f, 0.01f, 1f, Animation.ABSOLUTE, Misc.width/2, Animation.ABSOLUTE,Misc.height/2);
        zoom.setDuration(ANIM_DURATION);
        zoom.setFillAfter(false);
        zoom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                cleancontainer();
                rootview.setVisibility(View.VISIBLE);
                rootview.bringToFront();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        rv.startAnimation(zoom);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fused fix is stored as mCurrentLocation and goes through updateUI.
        mCurrentLocation = location;
        updateUI(mCurrentLocation);
    }

    private Location givelastlocation() {
        // Returns null unless fine or coarse location permission is held; otherwise returns the
        // client's last known fix, which can itself be null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    /**
     * Private and not assigned after its initializer, so every branch gated by !generic runs.
     */
    private static boolean generic = false;

    private void updateUI(Location location) {
        if (location == null) return;
        // The compass and Waypoint receive the fix first, so the walk, dimming, recentring and POI
        // steps below all see the same location.
        compass.setlocation(location);

        Waypoint.currentlocation = location;

        // Notif et mise a jour distance restante dans Walk
        if (walk != null && status == STATE_WALK) {
            // When walk.update returns true, the alert sound plays if the alertloin option is on.
            if (walk.update(gpx, location.getLatitude(),location.getLongitude())) {
                if (Common.options.alertloin) {
                    Misc.lanceson("ajout.mp3",true);
                }
            }
        }

        // En mode WALK, baisse progressive de la luminosite jusqu'a LOWBRIGHT si l'utilisateur est inactif
        if (status == STATE_WALK && !Game.isrunning()) {
            // Between DELAY_DIM and 30 s of inactivity, brightness falls linearly from
            // brightnessori to LOWBRIGHT in integer steps. With brightnessori 60 and 20 s idle:
            // (60−10)·10000/15000 = 33, plus 10 gives 43. From 30 s on it stays at 10.
            if ((System.currentTimeMillis() - lastusertouch > DELAY_DIM) && Common.options.modeeco) {
                int maxmschange = 30000;
                long delay = System.currentTimeMillis() - lastusertouch;
                brightnessinstant = LOWBRIGHT;
                if (delay < maxmschange) {
                    brightnessinstant = (brightnessori - LOWBRIGHT) * (int) (maxmschange - delay) / (maxmschange - (int) (DELAY_DIM)) + LOWBRIGHT;
                }
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                layout.screenBrightness = brightnessinstant / 100.0f;
                getWindow().setAttributes(layout);
            }
        }

        // Recentrer la carte sur l'utilisateur
        if (gpx != null && gpx.isreadytouse() && gpx.hastrack() && carte.campos != null && Common.options.followgps) {
            if (status == STATE_WALK) {
                // Following pauses for DELAY_ACT after the last map gesture or marker tap. After
                // that the map recentres on the fix, keeping the remembered zoom and the current
                // tilt and bearing, which the compass may be turning.
                if ((System.currentTimeMillis() - lastuserinteract > DELAY_ACT)) {
                    LatLngBounds currentbounds = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
                    LatLng mlatlng = new LatLng(location.getLatitude(), location.getLongitude());
                    if (!currentbounds.contains(mlatlng) || status == STATE_WALK) {
                        CameraPosition cam = Carte.gmap.getCameraPosition();
                        CameraPosition cameraPosition = new CameraPosition(mlatlng, carte.campos.zoom, cam.tilt, cam.bearing);
                        Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            }
        }

        // Popup des POI proche de l'utilisateur
        if (status == STATE_WALK) {
            // The proximity popup needs a loaded map, the poiauto option, no active game and a
            // track. A waypoint within 35 m that differs from nearwpt switches to STATE_POIWALK
            // and opens the POI view.
            if (!Carte.ismaploaded()) return;
            if (!Common.options.poiauto) return;
            if (Game.isrunning() || game.existgame()) return; // pas s'il est dans un game
            if (!gpx.hastrack()) return;
            Waypoint wpt = gpx.nearpoint(location, 35.0f);
            if (wpt == null || wpt == nearwpt) return; // aucun point proche ou deja vu
            carte.memopoint();
            nearwpt = wpt;
            currentwpt = nearwpt;
            status = STATE_POIWALK;
            if (Common.options.sonok) {
                Misc.lanceson("ajout.mp3",true);
            }
            // When the activity is hidden, the POI is only recorded; pointdejavu false makes
            // onResume open it.
            if (appvisible) {
                changeinstance(INST_POIVIEW);
                nearwpt.alreadyseen = true;
            } else {
                pointdejavu = false;
            }

        } else if (status == STATE_POIWALK && nearwpt != null && !Game.isrunning() && !game.existgame()) {
            if (!gpx.hastrack()) return;
            // While a POI is open, a different point within 35 m replaces it. The current one
            // closes only beyond 70 m, so a fix wobbling around 35 m does not open and close the
            // view repeatedly.
            Waypoint wpt = gpx.nearpoint(location, 35.0f);
            if (wpt != null && wpt != nearwpt) {
                nearwpt = wpt;
                currentwpt = nearwpt;
                if (Common.options.sonok) {
                    Misc.lanceson("ajout.mp3",true);
                }
                if (appvisible) {
                    changeinstance(INST_POIVIEW);
                    nearwpt.alreadyseen = true;
                } else {
                    pointdejavu = false;
                }
            } else {
                if (nearwpt.distance(location) > 70.0f) {
                    common.closeviewpoi();
                    changestatus(STATE_WALK);
                }
            }
        }
    }

    private void updateCamera(float azimuth) {
        // Keeps target, zoom and tilt and replaces only the bearing with the compass azimuth.
        CameraPosition currentPlace = new CameraPosition.Builder(Carte.gmap.getCameraPosition()).bearing(azimuth).build();
        Carte.gmap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
    }

    protected synchronized void buildGoogleApiClient() {
        // Only the location API is added, and this activity receives both the connection and the
        // failure callbacks.
        mGoogleApiClient = new GoogleApiClient
                .Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Verification des services Google
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // True only for SUCCESS; any other code, even a resolvable one, sends onCreate to its
        // alert.
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        // Only user-resolvable errors get a dialog, whose result runs suiteoncreate. Otherwise
        // startup goes on at once.
        if (apiAvailability.isUserResolvableError(status)) {
            // User-resolvable errors get the platform dialog, whose outcome comes back in
            // onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
            showGooglePlayServicesAvailabilityErrorDialog(status);

        } else suiteoncreate();
    }

    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(MainActivity.this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                // When the Play services dialog succeeds, startup resumes; otherwise an alert
                // closes the app.
                if (resultCode == RESULT_OK) suiteoncreate();
                else Alert.alerte(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main11),1,new ParamRunnable(null) {
                    @Override
                    public void run() {
                        finish();
                        System.exit(0);
                    }
                },null);
                break;

            case 2000:
                // On success, the string extra read here becomes the game's input and the game
                // goes on.
                if (resultCode == RESULT_OK) {
                    Game.setsaisie(data.getStringExtra("Vuforia_detect"));
                    game.goon(null);
                }
                break;

            case 10000:
                // Closes the POI view and returns to the view it was opened from, the same way
                // backarrow does.
                if (status == STATE_POIWALK) {
                    common.closeviewpoi();
                    status = STATE_WALK;
                    Carte.gothere = true;
                    changeinstance(INST_MAP);
                } else if (status == STATE_POIWALKFROMLIST) {
                    common.closeviewpoi();
                    status = STATE_LISTPOIWALK;
                    changeinstance(INST_POIVIEW2);
                } else if (status == STATE_POIWALKFROMRELIEF) {
                    common.closeviewpoi();
                    status = STATE_RELIEF;
                    changeinstance(INST_RELIEF);
                }
        }
    }

    private void choosestatus() {
        // A loaded game always starts on the map. Otherwise a menu-style GPX starts on the list
        // and any other GPX on the map.
        if (game != null && !game.isempty()) {
            changestatus(STATE_WALK);
        } else {
            if (gpx.ismenu()) changestatus(STATE_LISTPOIWALK);
            else changestatus(STATE_WALK);
        }
    }

    private void loadgpxthread(File file, final boolean newparcours, final int nstatus) {
        // Reads the GPX text on the calling thread, parses and filters it on gpx.thread, then on
        // the UI thread loads the game of the same name, sets the map mode and camera, and sets
        // status to nstatus. An unreadable file leaves a fresh GPX with no filename and the status
        // set, and nothing is displayed.
        gpx = new GPX(activity);
        String content = Misc.lirefichierexterne(file);
        if (content == null) {
            gpx.filename = null;
            status = nstatus;
            return;
        }
        gpx.datagpx = content;
        showprogressbar();

        gpx.filename = file.getName();
        gpx.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                gpx.GPXload(null);
                gpx.diesefiltre();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Les elements de jeu
                        game = Game.load(gpx.filename);
                        game.setgpx(gpx);
                        Game.parcours = choosenparcours;
                        if (!game.isempty()) gpx.setwithgame(true);
                        else gpx.setwithgame(false);

                        gpx.markerdraggable = false;
                        carte.gpx = gpx;

                        // Walk-type targets start from mode 1. For a new parcours, the mode is
                        // taken from the fifth character of the first tile file name ("s" gives 3,
                        // "i" gives 6), kept in memomodecarte, and the map is restricted. Other
                        // targets reuse memomodecarte and leave the map unrestricted.
                        if (nstatus == STATE_WALK || nstatus == STATE_MENUWALK || nstatus == STATE_MENUNEW) {
                            carte.mode_carte = 1; // le zip peut avoir change
                            if (newparcours) {
                                // mode de carte deduit du nom des tiles
                                File fichier = Misc.givefile("tiles");
                                if (fichier.exists() && fichier.isDirectory()) {
                                    File[] files = fichier.listFiles();
                                    if (files != null && files.length>0) {
                                        String lettre = files[0].getName().substring(4, 5);
                                        if (lettre.compareTo("s") == 0) carte.mode_carte = 3;
                                        if (lettre.compareTo("c") == 0) carte.mode_carte = 4;
                                        if (lettre.compareTo("t") == 0) carte.mode_carte = 5;
                                        if (lettre.compareTo("n") == 0) carte.mode_carte = 0;
                                        if (lettre.compareTo("r") == 0) carte.mode_carte = 1;
                                        if (lettre.compareTo("p") == 0) carte.mode_carte = 2;
                                        if (lettre.compareTo("i") == 0) carte.mode_carte = 6;
                                    }
                                }
                            }
                            memomodecarte = carte.mode_carte;
                            carte.drawmarkers = false;
                            carte.initmap(R.id.credits,R.id.scale);
                            // Clearing the tile cache keeps tiles of the previous parcours from
                            // being drawn.
                            if (carte.tileOverlay != null) carte.tileOverlay.clearTileCache();
                            carte.restrictedmode(true);
                        } else {
                            carte.mode_carte = memomodecarte;
                            carte.initmap(R.id.credits,R.id.scale);
                            carte.restrictedmode(false);
                        }
                        carte.resettrace(true);
                        // The camera goes to the optimal centre and zoom computed from the GPX.
                        carte.gotopoint(gpx.optim.optilat, gpx.optim.optilon, gpx.optim.optizoom, 0, 2);
                        status = nstatus;
                        // STATE_MENUWALK shows the intro or menu directly; other targets go
                        // through playgame, which may rotate the screen first.
                        if (nstatus == STATE_MENUWALK) {
                            activity.changestatus(nstatus);
                            commonbuttons(SUB_MAP);
                        } else {
                            playgame();
                        }
                    }
                });
            }
        });
        gpx.thread.start();
    }

    /**
     * Map mode from the last walk-type load, reused by loads toward other statuses.
     */
    private static int memomodecarte;

    private void prepamap() {
        // Called from onMapReady. It restores the remembered view when gothere is set; otherwise
        // it looks at the last fix, or LAT_CENTRE/LNG_CENTRE, at zoom 4. Then it registers
        // onMapLoaded.
        mLastLocation = givelastlocation();
        double lat, lng;
        if (mLastLocation == null) {
            lat = LAT_CENTRE;
            lng = LNG_CENTRE;
        } else {
            lat = mLastLocation.getLatitude();
            lng = mLastLocation.getLongitude();
        }
        if (carte.gothere) {
            carte.restorepoint();
            carte.gothere = false;
        } else {
            carte.gotopoint(lat,lng,4.0f,0,3);
        }
        Carte.gmap.setOnMapLoadedCallback(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stores the map in Carte.gmap, which every camera call in this class uses, and routes
        // camera, marker and click events here. Walk status restricts the map.
        Carte.gmap = googleMap;
        carte.initmap(R.id.credits,R.id.scale);
        Carte.gmap.setMyLocationEnabled(true);  // point bleu de position
        Carte.gmap.setOnCameraChangeListener(this);

        Carte.gmap.setOnCameraMoveStartedListener(this);
        Carte.gmap.setOnMarkerClickListener(this);
        Carte.gmap.setOnMapClickListener(this);

        if (status == STATE_WALK) {
            carte.restrictedmode(true);
        } else {
            carte.restrictedmode(false);
        }
        prepamap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // In walk status, a GPX marker opens its POI, or runs it in the game when typeinfo is 9
        // with a link. Clearing nearwpt lets proximity reopen points later. Returning false for
        // other markers leaves them to the map's default handling.
        if (status == STATE_WALK) {
            maxbright(true);
            Waypoint wpt = gpx.whichpoint(marker);
            if (wpt == null) return false; // Point user ou by google
            nearwpt = null; // Eviter message poi proche dans updateUI
            if (wpt.typeinfo == 9 && wpt.link != null) {
                game.runpoi(wpt);
            } else {
                carte.memopoint();
                changestatus(STATE_POIWALK);

            }
            return true;

        } else if (status == STATE_EDIT) {
            // In edit status, only GPX markers show their info window; others fall back to the
            // map's default handling.
            Waypoint poi = gpx.whichpoint(marker);
            if (poi != null) {
                marker.showInfoWindow();
            } else {
                return false;
            }
        } else {
            marker.showInfoWindow();
        }

        // centrer un peu au-dessus du marker
        final LatLng position = marker.getPosition();
        // Moves the target up by 10% of the visible latitude span, so the marker sits below the
        // centre. With a span of 0.02°, a marker at 45.000 is centred at 45.002.
        LatLngBounds latLngBounds = Carte.gmap.getProjection().getVisibleRegion().latLngBounds;
        double padding = 0.10; // 10% de la hauteur visible
        double diff = latLngBounds.northeast.latitude - latLngBounds.southwest.latitude;
        double moveto = position.latitude + (diff * padding);

        Carte.gotopoint(moveto, position.longitude, carte.campos.zoom,600,1);

        return true;
    }

    @Override
    public void onMapLoaded() {
        // Acts on Carte.initmap. Value 2 stores the camera and redraws the trace once a GPX is
        // loaded. Value 3 positions the camera from the GPX optimum, else the last fix, else a
        // fixed fallback with an alert, then registers this callback again.
        switch (Carte.initmap) {
            case 2:
                carte.campos = Carte.gmap.getCameraPosition();
                if (gpx.filename == null) return;
                carte.resettrace(true);
                break;

            case 3:
                float zoom;
                mLastLocation = givelastlocation();
                double lat,lng;
                if (mLastLocation == null) {
                    if (mLastLocation == null)
                        alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_main10));
                    lat = 48.853;
                    lng = 2.35;
                    zoom = 12.0f;
                } else {
                    lat = mLastLocation.getLatitude();
                    lng = mLastLocation.getLongitude();
                    zoom = 12.0f;
                    if (gpx.filename != null && gpx.optim != null) {
                        // charger carte en fonction des coordonnees "ideales" du parcours
                        lat = gpx.optim.optilat;
                        lng  = gpx.optim.optilon;
                        zoom = gpx.optim.optizoom;
                    }
                }
                carte.gotopoint(lat,lng,zoom,1500,2);
                Carte.gmap.setOnMapLoadedCallback(this);
                break;
        }
    }

    /**
     * Au changement de la position camera, verrouiller pour ne pas quitter la zone geree par l'application
     * @param position position actuelle camera
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        carte.campos = position;

        // Unless offline, zooming out below the GPX's optimal zoom snaps back to it, which keeps
        // the view on the parcours area.
        if (!Carte.noconnexion) {
            if (gpx.optim != null && position.zoom < gpx.optim.optizoom) {
                Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, gpx.optim.optizoom));
            }
        }

        // zoom entier pour les modes de carte a tiles
        if (carte.mode_carte == 3 || carte.mode_carte == 4 || carte.mode_carte == 5) {
            // Map modes 3 to 5 need whole zoom levels. 14.6 leaves 0.6 and is moved to 15, which
            // fires this callback again with remainder 0.
            float reste = position.zoom % 1;
            if (reste != 0) {
                Carte.gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, Math.round(position.zoom)));
            }
        }

        carte.redrawscale();
    }

    /**
     * Debut de deplacement de la camera
     * @param reason geste utilisateur alors 1, animation demandee par l'utilisateur alors 2
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        // Gestures and user-triggered animations both count as interaction: they reset dimming and
        // pause GPS following. Camera moves made by this code do not.
        if (reason == REASON_GESTURE) {
            maxbright(true);
        } else if (reason == REASON_API_ANIMATION){
            maxbright(true);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A plain tap restores brightness but does not pause GPS following.
        maxbright(false);
    }

    private void initmenuwalk(){
        // Wires the walk menu: map, POI list, and relief only when the GPX has a track. Clearing
        // nearwpt lets the first nearby POI open again.
        common.setparams(rootview,gpx,game);
        File fback = Misc.givefile("background.jpg");
        File flogo = Misc.givefile("logo.png");
        common.initmenuwalk(fback,flogo);
        TextView tv = (TextView) rootview.findViewById(R.id.parcours);
        tv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                nearwpt = null;
                activity.changestatus(STATE_WALK);
            }
        });
        tv = (TextView) rootview.findViewById(R.id.poi);
        tv.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                activity.changestatus(STATE_LISTPOIWALK);
            }
        });
        tv = (TextView) rootview.findViewById(R.id.relief);
        if (!gpx.hastrack()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.changestatus(STATE_RELIEF);
                }
            });
        }
    }

    /**
     * Oriente l'ecran selon le jeu, puis lance le jeu ou le parcours
     */
    private void playgame() {
        // A trackless game with a first sequence gets portrait in phone format and landscape
        // otherwise; everything else gets portrait. If the screen is not yet in that orientation,
        // it is requested and playgame returns, and onConfigurationChanged calls it again after
        // the turn.
        if (!gpx.hastrack() && (game != null && !game.isempty() && game.hasfirstsequence())) {
            // tourner seulement si le jeu en a besoin
            if (game.isphoneformat()) {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return;
                }
            } else {
                int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return;
                }
            }
        } else {
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
        }

        // With nothing loaded, the saved or bundled parcours must be fetched first.
        if (gpx.isempty() && game.isempty()) {
            // Mode specifique
            runspecific();
            return;
        }

        // Trackless games start their init sequence if they have one, else their first sequence,
        // before the status is chosen.
        if (!gpx.hastrack()) {
            if (game != null && !game.isempty()) {
                if (game.hasinitsequence())
                    game.initial();
                else if (game.hasfirstsequence())
                    game.run(null, false);
            }
        }
        choosestatus();
    }

    private void play() {
        // Whichever comes first, tap or timer, starts play. A GPX with a track shows the parcours
        // menu; anything else goes through playgame.
        if (playdone) return;
        playdone = true;
        if (gpx.hastrack())
            changeinstance(INST_MENUNEW);
        else
            playgame();
    }

    /**
     * Afficher page d'introduction, puis lancer automatiquement apres 3 s
     */
    private void initintrowalk() {
        common.setparams(rootview,gpx,game);
        common.setfonts(FONTS);
        File fback =  Misc.givefile("background.jpg");
        File flogo =  Misc.givefile("logo.png");
        // The company text falls back to a fixed name when the parcours gives none; the tagline
        // comes from the GPX preferences.
        String company = Misc.getlanguage(choosenparcours.getcompany(),null);
        if (company.isEmpty()) company = "Brilabex";
        String texte = Misc.getlanguage(gpx.pref.accroche,null);
        common.initintrowalk(fback,flogo,company,texte,TEXTINTROSIZE);
        ImageView iv = (ImageView) rootview.findViewById(R.id.vuewalk);
        // playdone is reset each time the intro is shown, so the next tap or timeout starts play
        // again.
        playdone = false;
        iv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                play();
            }
        });
        playhandler = new Handler();
        playhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                play();
            }
        },3000);
    }

    /**
     * Page de menu du parcours
     */
    private void initintromenunew(View rootview) {
        // Called only when the menu view is newly attached in changeinstance, so listeners are not
        // set twice. Relief responds only when the GPX has a track.
        common.setfonts(FONTS);
        common.initintromenunew();
        ImageView parcours,poi,relief;
        parcours = (ImageView) rootview.findViewById(R.id.parcours);
        parcours.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                nearwpt = null;
                activity.changestatus(STATE_WALK);
            }
        });
        poi = (ImageView) rootview.findViewById(R.id.poi);
        poi.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                activity.changestatus(STATE_LISTPOIWALK);
            }
        });
        relief = (ImageView) rootview.findViewById(R.id.relief);
        relief.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (gpx.hastrack())
                    activity.changestatus(STATE_RELIEF);
            }
        });
    }

    private void initlistdialog() {
        // Shows either a custom menu in fllist for a menu-style GPX, or the list view of liste.
        FrameLayout fl = (FrameLayout) rootview.findViewById(R.id.fllist);
        ListView lv = (ListView) rootview.findViewById(R.id.list);
        fl.removeAllViews();
        fl.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        if (gpx.ismenu()) {
            lv.setVisibility(View.GONE);
            common.setparams(rootview,gpx,game);
            common.showmenu(fl, new ParamRunnable(null) {
                @Override
                public void run() {
                    View v = (View)param;
                    // Menu items carry their index in gpx.poi as a tag. An item whose immediate
                    // link is set and whose load link starts with "CODE@" opens the linked
                    // parcours at once, without a POI view.
                    nearwpt = gpx.poi[((Integer) v.getTag()).intValue()];
                    currentwpt = nearwpt;
                    if (currentwpt.immediategpx() != null && currentwpt.toloadgpx()!=null && currentwpt.toloadgpx().startsWith("CODE@")) {
                        launchothergpx();
                    } else {
                        status = STATE_POIWALKFROMLIST;
                        changeinstance(INST_POIVIEW);
                    }
                }
            });
        } else {
            // The list sits below the status bar, because the layout is drawn under it.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = Misc.width;
            params.height = Misc.height-Misc.statusbar;
            params.setMargins(0, Misc.statusbar, 0, 0);
            lv.setLayoutParams(params);
            lv.setAdapter(new ListAdapter(activity, liste));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    popup.itemchoisi = position;
                    // Rows map by position to liste entries, and the chosen waypoint opens with
                    // STATE_POIWALKFROMLIST so backarrow returns to the list.
                    nearwpt = (Waypoint) liste[position].obj;
                    currentwpt = nearwpt;
                    status = STATE_POIWALKFROMLIST;
                    changeinstance(INST_POIVIEW);
                }
            });
        }
    }

    private void showrelief(float zoom, float posy, boolean first, boolean createsubview) {
        // first resets the zoom and binds the profile to its scroll and image views. createsubview
        // also sets rotation and sizes the profile to the screen minus margins. zoom 0 marks the
        // initial draw, the only one that installs the touch listener; onScale redraws with the
        // clamped zoom and the focus height.
        Location loc = givelastlocation();
        if (first) {
            mScale = 1.f;   // each opening of the relief starts unzoomed
            profil.setscroll(rootview.findViewById(R.id.scroll));
            profil.setBackgroundcolor(Color_Beige);
            profil.setiv((ImageView) rootview.findViewById(R.id.relief));
            if (createsubview) {
                profil.setrotate(true);
                profil.setlh(Misc.width-Misc.givesize(20),Misc.height-Misc.givesize(20)-60);
            }
        }
        common.setparams(rootview,gpx,game);
        common.showrelief(zoom,posy,profil,loc);
        if (zoom == 0) {
            ImageView iv = (ImageView) rootview.findViewById(R.id.relief);
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press on a POI drawn in the profile opens it. Returning false leaves
                    // scrolling and pinching to the other handlers.
                    if (v.getId() != R.id.relief) return false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Waypoint pt = profil.getPOI(gpx,(int)event.getX(), (int)event.getY());
                        if (pt == null) return false;
                        nearwpt = pt;
                        currentwpt = nearwpt;
                        status = STATE_POIWALKFROMRELIEF;
                        changeinstance(INST_POIVIEW);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sauve dans les prefs les infos du parcours actuel
     *
     * @param destroy si seul l'indicateur de destruction est sauve
     */
    private void savepreferences(boolean destroy) {
        // mLocationRequest is null until initfragment has run, so nothing is saved before startup
        // finishes. destroy writes only the shutdown flag. A normal save also stores status and
        // GPX file name and, once the camera has a position, the map centre, zoom, mode and zoom
        // flag.
        if (mLocationRequest == null) return;
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        editor = sharedPref.edit();
        editor.putBoolean("Destroy", destroy).apply();
        if (!destroy) {
            editor.putInt("Status", status).apply();
            editor.putString("GPXname", gpx.filename).apply();
            if (carte != null && Carte.campos != null) {
                carte.memopoint();
                editor.putFloat("Latitude", (float) carte.lat).apply();
                editor.putFloat("Longitude", (float) carte.lng).apply();
                editor.putFloat("Zoom", carte.zoom).apply();
                editor.putInt("ModeCarte", carte.mode_carte).apply();
                editor.putBoolean("Zoomon", carte.zoomon).apply();
            }
        }
    }

    /**
     * Lit dans les prefs la position de la carte puis lance le parcours
     */
    private void loadpreferences() {
        if (mLocationRequest == null) return;
        SharedPreferences sharedPref;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // Starts in edit status, which hides the bottom row until the parcours load sets the real
        // status.
        status = STATE_EDIT;
        // A saved latitude of 0 counts as no saved position, and the map then keeps its default
        // placement.
        if (sharedPref.getFloat("Latitude", 0) !=  0) {
            carte.gothere = true;
            carte.lat = sharedPref.getFloat("Latitude", 0);
            carte.lng = sharedPref.getFloat("Longitude", 0);
            carte.zoom = sharedPref.getFloat("Zoom", 0);
        }
        carte.mode_carte = sharedPref.getInt("ModeCarte", 0);
        // The map is shown first, then runspecific loads the parcours, whose GPX load changes
        // status again.
        changeinstance(INST_MAP);
        commonbuttons(SUB_MAP);

        runspecific();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // compass.start runs in both onStart and onResume, matched by compass.stop in onPause and
        // onStop. The client reconnects if it was disconnected.
        compass.start();
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        compass.start();
        // appvisible gates the proximity popups; a POI found while hidden (pointdejavu false) is
        // shown now.
        appvisible = true;
        if (status == STATE_POIWALK && !pointdejavu)
        {
            changeinstance(INST_POIVIEW);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        compass.stop();
        // Gives the screen its original brightness back when leaving.
        restorebright();
        appvisible = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        compass.stop();
        appvisible = false;
        savepreferences(false);
    }

    @Override
    protected void onDestroy() {
        // Only the destroy flag is written before the location client disconnects.
        savepreferences(true);
        super.onDestroy();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // location updates requests
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Fixes arrive in onLocationChanged at the intervals set in mLocationRequest. Without
        // either location permission, this returns without requesting anything.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_GPS)
    private void checkGPS() {
        // Because of the annotation, EasyPermissions calls this method again after the grant, so
        // initfragment runs on that second pass.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // pas encore la permission, la demander
            EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req2),REQUEST_PERMISSION_GPS,Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            initfragment();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_CAMERA)
    private void checkCamera() {
        // Chain: camera, then microphone, then storage. Each step is re-entered through its
        // annotation once granted, and the last step runs the game's checkcameraback when it is
        // set.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
            EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req3),REQUEST_PERMISSION_CAMERA,Manifest.permission.CAMERA);
        } else {
            checkMicro();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_MICRO)
    private void checkMicro() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req4),REQUEST_PERMISSION_MICRO,Manifest.permission.RECORD_AUDIO);
        } else {
            checkFile();
        }
    }

    @AfterPermissionGranted(REQUEST_PERMISSION_FILE)
    private void checkFile() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, activity.getResources().getString(R.string.rsc_req1),REQUEST_PERMISSION_FILE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            if (game.checkcameraback != null) game.checkcameraback.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions, which calls the annotated method or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A denial only shows the request code in a toast, and the permission chain stops there.
        Toast.makeText(activity.getApplicationContext(),"Denied "+requestCode,Toast.LENGTH_LONG).show();
    }

    private void createdetector() {
        gestureDetector = new GestureDetector(this, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinching only matters in the relief. Each step multiplies mScale and clamps it
                // to the profile's range: 1.0 × 1.2 = 1.2, cut to 1.1 if that is the maximum. The
                // profile is then redrawn around the pinch's focus height.
                if (status != STATE_RELIEF) return true;
                float scaleFactor = detector.getScaleFactor();
                mScale *= scaleFactor;
                if (mScale < profil.getminscale()) mScale =  profil.getminscale();
                if (mScale > profil.getmaxscale()) mScale =  profil.getmaxscale();
                showrelief(mScale,detector.getFocusY(),false, false);
                return true;
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Views always receive the event first. Only in relief status are the detectors fed, and
        // the gesture detector's result is then returned.
        super.dispatchTouchEvent(ev);
        if (status != STATE_RELIEF) return false;
        mScaleDetector.onTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }

    /**
     * onDown returns true so the detector keeps tracking the gesture; double taps are consumed
     * with no action.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
    }

    /**
     * Afficher fragment des commandes de jeu
     * @param instance son container
     */
    private void displayfragmentgame (int instance) {
        // Game control layouts are built once per index by the game and cached in
        // containerviewgame; later calls just show them.
        if (containerviewgame[instance] != null) {
            containerviewgame[instance].setVisibility(View.VISIBLE);
        } else {
            LayoutInflater linf = getLayoutInflater();
            FrameLayout bodycont = (FrameLayout) findViewById(R.id.gamecontainer);
            containerviewgame[instance] = game.preparelayout(instance, linf, bodycont);
            bodycont.addView(containerviewgame[instance]);
        }
    }

    private void commonbuttons (int nsub) {
        // Hides every game layout, creating layout 1 hidden if it is missing. On views that
        // contain the map container, it then shows the map (SUB_MAP) or the map with the game
        // panel and an emptied run frame (SUB_RUN).
        if (containerviewgame[0] != null) {
            containerviewgame[0].setVisibility(View.GONE);
        }
        if (containerviewgame[1] != null) {
            containerviewgame[1].setVisibility(View.GONE);
        } else {
            LayoutInflater linf = getLayoutInflater();
            FrameLayout bodycont = (FrameLayout) findViewById(R.id.gamecontainer);
            containerviewgame[1] = game.preparelayout(1, linf, bodycont);
            bodycont.addView(containerviewgame[1]);
            containerviewgame[1].setVisibility(View.GONE);
        }
        if (containerviewgame[2] != null) {
            containerviewgame[2].setVisibility(View.GONE);
            RelativeLayout relseq = (RelativeLayout) rootview.findViewById(R.id.relseq);
            relseq.setVisibility(View.GONE);
        }
        // Views without the map container return here, before substatus changes.
        if (rootview.findViewById(R.id.relativemap) == null) return;
        ((RelativeLayout) rootview.findViewById(R.id.relativemap)).setVisibility(View.GONE);
        ((RelativeLayout) rootview.findViewById(R.id.rlrelief)).setVisibility(View.GONE);
        switch (nsub) {
            case SUB_MAP:
                ((RelativeLayout) rootview.findViewById(R.id.relativemap)).setVisibility(View.VISIBLE);
                carte.resettrace(true);
                break;

            case SUB_RUN:
                displayfragmentgame(1);
                ((RelativeLayout) rootview.findViewById(R.id.relativemap)).setVisibility(View.VISIBLE);
                LinearLayout layout  = (LinearLayout) rootview.findViewById(R.id.llwysiwyg);
                layout.setVisibility(View.INVISIBLE);
                FrameLayout fran = (FrameLayout) rootview.findViewById(R.id.framerun);
                fran.setVisibility(View.VISIBLE);
                if (fran.getChildCount() > 0) {
                    fran.removeAllViews();
                }
                break;
        }
        substatus = nsub;
    }

    /**
     * Charge le zip d'un autre gpx lie au point courant,
     * le parcours actuel est mis de cote
     */
    private void launchothergpx () {
        // Resolves the point's link to a zip. Without a load link, the immediate link or the plain
        // link is opened as a GPX-style name.
        String lien = currentwpt.toloadgpx();
        if (lien == null) {
            lien = currentwpt.immediategpx();
            if (lien ==  null) lien = currentwpt.link;
            runloadedzipparcours(lien);
            return;
        }
        // A "CODE@?" link asks the user for a code, checks it with number 100, and opens the
        // parcours it returns.
        if (lien.startsWith("CODE@?")) {
            Alert.alertesaisie(Misc.activity.getResources().getString(R.string.txt_avis5), "\n"+Misc.activity.getResources().getString(R.string.txt_main3), 2, "", Misc.activity.getResources().getString(R.string.txt_avis6), new ParamRunnable(null) {
                @Override
                public void run() {
                    Parcours.checkcodeuser((String) param, 100, false, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            runloadedzipparcours(Parcours.parcoursnouv.name+ ".gpx");
                        }
                    }, null, Misc.activity.getResources().getString(R.string.txt_main5), Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis2), Misc.activity.getResources().getString(R.string.txt_avis2));
                }
            }, null, null);
            return;
        }
        // Otherwise the last path part names the zip: "CODE@abc/7/walk.zip" gives "walk". The zip
        // is used from disk, else copied from the assets, else fetched by code, here "abc" with
        // number 7, or 100 when the link has only two parts.
        String[] morceaux = lien.split("/");
        String namezip = morceaux[morceaux.length-1];
        final String namepur = namezip.substring(0,namezip.length() - 4);
        if (Misc.givefile(namepur + ".zip").exists()) {
            runloadedzipparcours(namepur + ".gpx");
        } else {
            if (Misc.existfileinasset(namepur + ".zip")) {
                Misc.copyfromasset(namepur + ".zip", Misc.givefile(namepur + ".zip"));
                runloadedzipparcours(namepur + ".gpx");
            } else {
                if (morceaux[0].startsWith("CODE@")) {
                    String code = morceaux[0].substring(5);
                    int numero = 100;
                    if (morceaux.length > 2) {
                        numero = Integer.valueOf(morceaux[1]);
                    }
                    Parcours.checkcodeuser(code, numero, false, new ParamRunnable(null) {
                        @Override
                        public void run() {
                            // The new parcours is appended to the saved list before it opens.
                            if (!generic) {
                                Parcours par = (Parcours) param;
                                ArrayList<Parcours> parcours = Parcours.loadall();
                                parcours.add(par);
                                Parcours.saveall(parcours);
                            }
                            runloadedzipparcours(namepur + ".gpx");
                        }
                    }, null, Misc.activity.getResources().getString(R.string.txt_main5), Misc.activity.getResources().getString(R.string.txt_avis3), Misc.activity.getResources().getString(R.string.txt_avis2), Misc.activity.getResources().getString(R.string.txt_avis2));
                }
            }
        }
    }

    private void bottombar() {
        View rv;
        TableRow row = (TableRow) findViewById(R.id.baserow);
        // The row is hidden in edit status and on the intro.
        if (status == STATE_EDIT || instance == INST_INTRO) {
            row.setVisibility(View.INVISIBLE);
            return;
        }
        // The row is only made visible when it is not GONE, so a full-screen game keeps it away.
        if (row.getVisibility() != View.GONE) row.setVisibility(View.VISIBLE);
        ImageView button1 = (ImageView) findViewById(R.id.button1);
        // Fleche back / reglages
        if (((instance == INST_MENUNEW && gpx.hastrack()) || (instance == INST_MAP && !gpx.hastrack()) || (instance == INST_POIVIEW2 && !gpx.hastrack())) && rootgpx == 0) {
            // Top-level entry screens (the menu with a track, the map or list without one) get
            // settings; every other screen gets back.
            button1.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    common.popupsettings();
                }
            });
        } else {
            button1.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backarrow(false);
                }
            });
        }
        // Liste de poi / carte / mentions
        ImageView button2 = (ImageView) findViewById(R.id.button2);
        // Second button: information on top-level track views; the POI list on a map without a
        // game when it has no track or is nested; the map from a non-menu list or a nested track
        // list; otherwise blank with no listener.
        if (((instance == INST_MAP || instance == INST_POIVIEW2 || instance == INST_RELIEF) && gpx.hastrack() && rootgpx == 0)) {
            button2.setImageDrawable(getResources().getDrawable(R.drawable.ic_mentions));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    common.giveinfo(givelastlocation(),gpx);
                }
            });

        } else if (instance == INST_MAP && game.isempty() && (!gpx.hastrack() || rootgpx > 0)) {
            button2.setImageDrawable(getResources().getDrawable(R.drawable.ic_list));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.changestatus(STATE_LISTPOIWALK);
                }
            });
        } else if (instance == INST_POIVIEW2 && !gpx.ismenu() || instance == INST_POIVIEW2 && gpx.hastrack() && rootgpx > 0) {
            button2.setImageDrawable(getResources().getDrawable(R.drawable.ic_map));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.changestatus(STATE_WALK);
                }
            });

        } else {
            button2.setImageResource(R.drawable.vide);
            button2.setOnClickListener(null);
        }

        // liens / relief
        ImageView button3 = (ImageView) findViewById(R.id.button3);
        // Third button: credits on top-level entry screens when a #Credits POI exists; relief on
        // nested track views; blank on top-level track views; on a POI with a linked GPX, open it
        // (tapping the route image does the same); filters when the GPX has any; otherwise blank.
        if (((instance == INST_MENUNEW && gpx.hastrack()) || (instance == INST_MAP && !gpx.hastrack())) && gpx.existpoi(CREDITS) != null && rootgpx == 0) {
            button3.setImageDrawable(getResources().getDrawable(R.drawable.ic_link));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    status = STATE_CREDITS;
                    changeinstance(INST_POIVIEW);
                }
            });
        } else if ((instance == INST_MAP || instance == INST_POIVIEW2) && gpx.hastrack() && rootgpx > 0) {
            button3.setImageDrawable(getResources().getDrawable(R.drawable.ic_relief));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.changestatus(STATE_RELIEF);
                }
            });
        } else if ((instance == INST_MAP || instance == INST_POIVIEW2 || instance == INST_RELIEF) && gpx.hastrack()) {
            button3.setImageResource(R.drawable.vide);
            button3.setOnClickListener(null);

        } else if (instance == INST_POIVIEW && currentwpt != null && currentwpt.hasgpx()) {
            button3.setImageDrawable(getResources().getDrawable(R.drawable.ic_visibility));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchothergpx();
                }
            });
            rv = rootview.findViewById(R.id.vueroute);
            rv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchothergpx();
                }
            });

        } else if ((instance == INST_MAP || instance == INST_POIVIEW2) && gpx.hasfilters()) {
            button3.setImageDrawable(getResources().getDrawable(R.drawable.ic_sort));
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    managefilters();
                }
            });

        } else {
            button3.setImageResource(R.drawable.vide);
            button3.setOnClickListener(null);
        }
    }

    /**
     * Gestion des filtres
     */
    private void managefilters() {
        // After the filter dialog, the map view is rebuilt in place or the list is recomputed. An
        // empty result shows an alert and reopens the dialog.
        common.filters(new Runnable() {
            @Override
            public void run() {
                if (instance == INST_MAP) {
                    changeinstance(INST_MAP);
                } else {
                    liste = gpx.listpoi(true, null, true);
                    if (liste == null) {
                        Alert.alertesimple(activity.getResources().getString(R.string.txt_avis3),activity.getResources().getString(R.string.txt_avis7));
                        managefilters();
                        return;
                    }
                    changeinstance(INST_POIVIEW2);
                }
            }
        });
    }

    private void removeactionbar() {
        // Lays content out under the status bar and pulls the coordinator up by its height;
        // onConfigurationChanged sets this margin again in portrait.
        activity.findViewById(R.id.drawer_layout).setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        // Affichage sous la barre de statut
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Le top du layout se cale sur le haut de la fenetre, alors qu'il etait prevu pour etre en dessous de la statusbar
        RelativeLayout rel = (RelativeLayout)activity.findViewById(R.id.containerall);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        rel.setLayoutParams(params);
        CoordinatorLayout coord = (CoordinatorLayout) activity.findViewById(R.id.coordinatorlayout);
        DrawerLayout.LayoutParams paramscoord = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        paramscoord.setMargins(0, -Misc.statusbar, 0, 0);
        coord.setLayoutParams(paramscoord);
    }
}
