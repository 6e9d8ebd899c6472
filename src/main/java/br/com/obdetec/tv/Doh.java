package br.com.obdetec.tv;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DNS via HTTPS: quando o DNS do sistema não resolve o host de uma URL http,
 * pergunta a um resolvedor DoH (forma JSON) e devolve o IP do primeiro registro A.
 */
final class Doh {

    private Doh() {}

    // resolvedor DoH na forma JSON; é configuração (testes e execuções apontam pro stand-in)
    static String resolver = "https://cloudflare-dns.com/dns-query";

    /** IP do host pelo DoH, ou null: https, host que o sistema resolve ou sem resposta. */
    static String ipFor(String host, boolean http) throws Exception {
        if (!http || host == null || host.length() == 0) return null;
        try {
            InetAddress.getByName(host); // IP literal ou DNS do sistema: nada a fazer
            return null;
        } catch (UnknownHostException e) {
            // o sistema não resolve: vai pelo DoH
        }
        HttpURLConnection c = (HttpURLConnection) new URL(resolver + "?name="
                + URLEncoder.encode(host, "UTF-8") + "&type=A").openConnection();
        try {
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Accept", "application/dns-json");
            if (c.getResponseCode() != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            JSONArray ans = new JSONObject(out.toString("UTF-8")).optJSONArray("Answer");
            for (int i = 0; ans != null && i < ans.length(); i++) {
                JSONObject a = ans.getJSONObject(i);
                if (a.optInt("type") == 1) return a.getString("data"); // 1 = registro A
            }
            return null;
        } finally {
            c.disconnect();
        }
    }

    /** host da URL como vai no cabeçalho Host, com a porta se a URL tiver. */
    static String hostHeader(String url) {
        Uri u = Uri.parse(url);
        return u.getPort() < 0 ? u.getHost() : u.getHost() + ":" + u.getPort();
    }

    /** a mesma URL com o IP no lugar do host (esquema, porta, caminho e query ficam). */
    static String swapHost(String url, String ip) {
        Uri u = Uri.parse(url);
        return u.buildUpon().encodedAuthority(u.getPort() < 0 ? ip : ip + ":" + u.getPort()).build().toString();
    }
}
