package com.brirolio.misclib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Affiche une page d'un PDF du dossier files dans une ImageView (PdfRenderer), à la largeur de
 * l'écran. Le PDF reste ouvert jusqu'à close().
 */
public class PDF
{
    private static ParcelFileDescriptor pfd;
    private static PdfRenderer renderer;
    private static ImageView vue;
    private static int page;

    /**
     * Draws the first page of pdfname; with pagetap a tap on the image shows the next page (and
     * back to the first after the last). A file that cannot be read leaves the image empty.
     */
    public static void init(ImageView iv, String pdfname, boolean pagetap)
    {
        close();
        vue=iv;
        try
        {
            pfd=ParcelFileDescriptor.open(Misc.givefile(pdfname), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer=new PdfRenderer(pfd);
            showpage(0);
        } catch (Throwable e) {
            Misc.debug("PDF "+pdfname+" : "+e, true);
            close();
            return;
        }
        if (pagetap) iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (renderer!=null) showpage((page+1)%renderer.getPageCount());
            }
        });
    }

    private static void showpage(int n)
    {
        page=n;
        PdfRenderer.Page p=renderer.openPage(n);
        int w=Misc.width;
        Bitmap bitmap=Bitmap.createBitmap(w, Math.max(1, w*p.getHeight()/p.getWidth()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        vue.setImageBitmap(bitmap);
    }

    public static void close()
    {
        if (vue!=null)
        {
            vue.setOnClickListener(null);
            vue.setClickable(false);
            vue=null;
        }
        try
        {
            if (renderer!=null) renderer.close();
            if (pfd!=null) pfd.close();
        } catch (IOException e) { }
        renderer=null;
        pfd=null;
    }
}
