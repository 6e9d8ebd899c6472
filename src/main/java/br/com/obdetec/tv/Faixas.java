package br.com.obdetec.tv;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Trilhas disponíveis (áudio/legenda) em JSON. O id é opaco e definido pelo
 * backend. Usa o label do formato; sem label, o nome do idioma; sem nada,
 * "Faixa N" — nunca rótulo vazio.
 */
final class Faixas {
    static final String EMPTY = "{\"audio\":[],\"text\":[]}";

    private final JSONArray audio = new JSONArray();
    private final JSONArray text = new JSONArray();

    // lang vem em ISO ("por"/"pt"); "und" ou vazio vira "".
    void add(boolean isAudio, String id, String label, String lang, boolean on) {
        // Labels fall back in order: format label, language name, then "Faixa N". N is 1-based
        // within that list, so "por" with no label becomes "Português".
        JSONArray dst = isAudio ? audio : text;
        try {
            if (lang == null || lang.length() == 0 || "und".equals(lang)) lang = "";
            String shown = label != null && label.trim().length() > 0
                ? label.trim() : langName(lang);
            if (shown.length() == 0) shown = "Faixa " + (dst.length() + 1);
            dst.put(new JSONObject()
                .put("id", id).put("label", shown).put("lang", lang).put("on", on));
        } catch (Exception ignored) {}
    }

    String json() {
        try {
            return new JSONObject().put("audio", audio).put("text", text).toString();
        } catch (Exception e) {
            // Falls back to empty lists when serialization fails.
            return EMPTY;
        }
    }

    // Código ISO 639 → nome da língua em pt-BR, com inicial maiúscula.
    // Código desconhecido passa intacto.
    private static String langName(String code) {
        if (code.length() == 0) return "";
        try {
            Locale l = new Locale(code);
            String n = l.getDisplayLanguage(new Locale("pt", "BR"));
            // Locale echoes an unknown code as its own display name, so that case also returns the
            // code.
            if (n == null || n.length() == 0 || n.equalsIgnoreCase(code)) return code;
            return n.substring(0, 1).toUpperCase(new Locale("pt", "BR")) + n.substring(1);
        } catch (Exception e) { return code; }
    }
}
