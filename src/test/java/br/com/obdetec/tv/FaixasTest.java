/*
 * Checks the labels in Faixas' tracks JSON: a given label is trimmed, a missing one falls back to
 * the language name in Portuguese, an unknown code shows the code itself, and a track with neither
 * gets "Faixa" plus its 1-based position within its kind.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FaixasTest {

    @Test
    public void rotulos() throws Exception {
        Faixas f = new Faixas();
        f.add(true, "0:0", " Dublado ", "por", true);
        f.add(true, "0:1", null, "en", false);
        // Empty label with "und" counts as neither: numbered label, and lang comes out empty.
        f.add(true, "0:2", "", "und", false);
        f.add(true, "0:3", null, "xyz", false);
        f.add(false, "1:0", null, null, false);
        JSONObject j = new JSONObject(f.json());
        JSONArray a = j.getJSONArray("audio");
        assertEquals("Dublado", a.getJSONObject(0).getString("label"));
        assertEquals("Inglês", a.getJSONObject(1).getString("label"));
        assertEquals("Faixa 3", a.getJSONObject(2).getString("label"));
        assertEquals("", a.getJSONObject(2).getString("lang"));
        assertEquals("xyz", a.getJSONObject(3).getString("label"));
        assertEquals(true, a.getJSONObject(0).getBoolean("on"));
        assertEquals("Faixa 1", j.getJSONArray("text").getJSONObject(0).getString("label"));
    }
}
