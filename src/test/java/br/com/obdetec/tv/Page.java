package br.com.obdetec.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * A parte da página: inicia a MainActivity, pega a ponte do WebView e anota cada chamada que o
 * player faz à página (window.__ap) como "evento valor".
 */
final class Page {

    private static final Pattern AP = Pattern.compile("window\\.__ap\\('(\\w+)',(\".*\")\\)$");

    final ActivityController<MainActivity> activity;
    final WebView web;
    final NativePlayer player;
    final List<String> events = new ArrayList<>();
    /** o relógio (SystemClock.uptimeMillis) de cada evento */
    final List<Long> times = new ArrayList<>();
    boolean print;
    private String last;

    Page() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        web = find(activity.get().getWindow().getDecorView());
        player = (NativePlayer) shadowOf(web).getJavascriptInterface("NativePlayer");
    }

    private static WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    /** roda o looper principal por ms (relógio do Robolectric), dando tempo real às threads */
    void run(long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            while (!main.isIdle()) {
                main.runOneTask();
                note();
            }
            if (SystemClock.uptimeMillis() >= end) return;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
            ShadowSystemClock.advanceBy(5, TimeUnit.MILLISECONDS);
        }
    }

    /** roda até a página receber o evento (ex.: "ready"), no máximo ms; diz se chegou */
    boolean until(String event, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            for (String e : events) if (e.equals(event) || e.startsWith(event + " ")) return true;
            run(50);
        }
        return false;
    }

    /** os motores que a página viu abrir, em ordem */
    List<String> engines() {
        List<String> o = new ArrayList<>();
        for (String e : events) if (e.startsWith("engine ")) o.add(e.substring(7));
        return o;
    }

    /** relógio do primeiro evento igual a e */
    long time(String e) {
        return times.get(events.indexOf(e));
    }

    void close() {
        activity.pause().stop().destroy();
    }

    /** tracks() de outra thread, como a página chama, com o looper principal rodando */
    String tracks() {
        final String[] out = new String[1];
        Thread t = new Thread(() -> out[0] = player.tracks());
        t.start();
        while (t.isAlive()) run(10);
        return out[0];
    }

    private void note() {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        if (js == null || js == last) return;
        last = js;
        Matcher m = AP.matcher(js);
        String e = js;
        try {
            if (m.find()) e = (m.group(1) + " " + new JSONArray("[" + m.group(2) + "]").getString(0)).trim();
        } catch (org.json.JSONException ignored) {
        }
        events.add(e);
        times.add(SystemClock.uptimeMillis());
        if (print) System.out.println("página <- " + e);
    }
}
