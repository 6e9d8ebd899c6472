/*
 * Activity that builds one black full-screen FrameLayout holding the native player's layers, a
 * transparent WebView with the page, and the subtitle view on top, in that stacking order. The
 * page drives the player through the JavaScript bridge, and the activity lifecycle is forwarded to
 * it: pause suspends, resume restores, destroy releases.
 */
package br.com.obdetec.tv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

// ════════════════════════════════════════════════════════════════════
//  Tela: a página num WebView, o player nativo por baixo, a legenda por cima
// ════════════════════════════════════════════════════════════════════
public class MainActivity extends Activity {

    private NativePlayer player;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);

        // Created before the player because the player constructor takes it, but added to the
        // stage only after the player's layers.
        WebView web = new WebView(this);
        // camadas do player primeiro (ficam embaixo do WebView)
        player = new NativePlayer(this, stage, web);

        // transparente: o vídeo aparece por trás da página
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        // Lets the page start media without a user gesture.
        ws.setMediaPlaybackRequiresUserGesture(false);
        stage.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // legenda por cima de tudo
        player.attachSubtitles(stage);
        // Exposes the player object to the page's scripts under the name NativePlayer.
        web.addJavascriptInterface(player, "NativePlayer");
        setContentView(stage);

        String url = getString(R.string.page_url);
        String mig = MigToken.read(this);
        // A non-empty MigToken value is appended as the mig query parameter, e.g.
        // page_url?mig=TOKEN; an empty one leaves the URL as is.
        if (mig.length() > 0) url = Uri.parse(url).buildUpon().appendQueryParameter("mig", mig).build().toString();
        web.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops while the activity is paused and comes back in onResume.
        player.suspend();
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.restore();
    }

    @Override
    protected void onDestroy() {
        // The player is released before the activity finishes its own teardown.
        player.release();
        super.onDestroy();
    }
}
