package br.com.obdetec.tv;

/**
 * Motor de reprodução que o NativePlayer comanda: VlcBackend, ExoBackend ou MpBackend.
 * Tempos em ms; os avisos voltam pelo Listener.
 */
interface Backend {

    String name();

    void open(String url, long startMs, boolean live, int cacheMs);

    void play();

    void pause();

    void seek(long ms);

    long pos();

    long dur();

    boolean playing();

    /** faixas em JSON: {audio:[...],text:[...]} */
    String tracks();

    void setAudio(String id);

    /** "" desliga a legenda */
    void setText(String id);

    void stop();

    void release();

    /** o motor ajusta a proporção do vídeo sozinho na janela? */
    boolean fitsItself();

    void stretch(boolean on, int w, int h);

    void window(int w, int h);

    /** avisos do motor para o NativePlayer */
    interface Listener {
        void buffering(boolean on);

        void ready();

        void rendered();

        void size(int w, int h);

        void end();

        void error(String why);

        void subtitle(String text);
    }
}
