package br.com.obdetec.tv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Inicia o app aqui, com o Robolectric no lugar do aparelho, e faz a parte da página:
 *   mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -Durl=URL
 *       [-Dlive=true] [-Dstart=segundos] [-Dengine=exo] [-Ddoh=URL do resolvedor] [-Dseconds=10]
 * O nome não termina em Test, então o `mvn test` normal não o roda.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        String url = System.getProperty("url");
        if (url == null) throw new IllegalArgumentException("faltou -Durl=...");
        if (System.getProperty("doh") != null) Doh.resolver = System.getProperty("doh");
        // parte do aparelho: decodificadores e mídia do MediaPlayer
        Host.decoders(true);
        Host.media(url, 60000);

        Page page = new Page();
        page.print = true;
        if (System.getProperty("engine") != null) page.player.setEngine(System.getProperty("engine"));
        if (Boolean.getBoolean("live")) page.player.openLive(url, 0, 0, 1920, 1080);
        else page.player.open(url, Double.parseDouble(System.getProperty("start", "0")), 0, 0, 1920, 1080);
        page.run(Long.getLong("seconds", 10) * 1000);

        System.out.println("position  = " + page.player.position());
        System.out.println("duration  = " + page.player.duration());
        System.out.println("isPlaying = " + page.player.isPlaying());
        System.out.println("info      = " + page.player.info());
        System.out.println("tracks    = " + page.tracks());
        page.close();
    }
}
