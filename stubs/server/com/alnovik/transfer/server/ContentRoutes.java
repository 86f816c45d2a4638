/*
 * Content routes of the replacement server: the novel catalogue endpoints of data/ApiService.kt
 * (api/app/novel/sources, edge, voices, voices/{id}/audio, voice/default), the novel source pages
 * (/novel/..., NovelPages), cover images (/covers/<name>.png, a solid colour made from the name),
 * the TTS endpoint (api/app/novel/tts, see VoiceAudio) and the voice model archives that MeloVoice
 * and ZipVoice download (api/app/novel/voice/melo, zipvoice, zipvoice-vocoder). The archives are
 * tar.bz2 built once on the fly with the files those classes unpack and check, then padded with
 * zero bytes (which the bzip2 reader never reaches) to the exact sizes they check. Unless a test set
 * one, the update package is the apk the build made for Robolectric (its package name is the app's).
 */
package com.alnovik.transfer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

final class ContentRoutes {
    /** The sizes MeloVoice.PACK_BYTES, ZipVoice.PACK_BYTES and ZipVoice.VOCODER_BYTES check. */
    static final long MELO_BYTES = 167_006_755L, ZIP_BYTES = 109_162_785L, VOCODER_BYTES = 54_157_409L;
    private static byte[] melo, zip;

    public static void install(HttpServer http, ReplacementServer server) {
        if (server.updateApk == null) server.updateApk = builtApk();
        HttpHandler h = ex -> {
            try {
                route(ex, server.base(), ex.getRequestURI().getPath().substring(1));
            } catch (RuntimeException e) {
                e.printStackTrace();
                ReplacementServer.send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
        for (String p : new String[] {"api/app/novel/sources", "api/app/novel/edge", "api/app/novel/voices",
                "api/app/novel/voice/", "api/app/novel/tts", "covers/", "novel/"}) http.createContext("/" + p, h);
    }

    private static void route(HttpExchange ex, String base, String path) throws IOException {
        if (path.equals("api/app/novel/sources")) ReplacementServer.json(ex, NovelPages.sources(base));
        else if (path.equals("api/app/novel/edge")) ReplacementServer.json(ex, VoiceAudio.edge(base));
        else if (path.equals("api/app/novel/voices")) ReplacementServer.json(ex, VoiceAudio.samples(base));
        else if (path.matches("api/app/novel/voices/\\d+/audio")) VoiceAudio.sampleAudio(ex, path.split("/")[4]);
        else if (path.equals("api/app/novel/voice/default")) ReplacementServer.json(ex, VoiceAudio.defaultVoice());
        else if (path.equals("api/app/novel/voice/melo")) padded(ex, meloPack(), MELO_BYTES);
        else if (path.equals("api/app/novel/voice/zipvoice")) padded(ex, zipPack(), ZIP_BYTES);
        else if (path.equals("api/app/novel/voice/zipvoice-vocoder")) padded(ex, new byte[0], VOCODER_BYTES);
        else if (path.equals("api/app/novel/tts")) VoiceAudio.tts(ex);
        else if (path.matches("covers/[\\w.-]+\\.png")) cover(ex, path.substring(7));
        else if (path.startsWith("novel/")) NovelPages.handle(ex, base, path.substring(6));
        else ReplacementServer.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Melo: model.onnx over 80 MB (MeloVoice.ready), lexicon, tokens and the three rule files. */
    static synchronized byte[] meloPack() throws IOException {
        if (melo == null) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("model.onnx", 80_004_096L);
            f.put("lexicon.txt", "你 n i3\n好 h ao3\n书 sh u1\n");
            f.put("tokens.txt", "_ 0\nn 1\ni3 2\nh 3\nao3 4\nsh 5\nu1 6\n");
            for (String fst : new String[] {"phone.fst", "date.fst", "number.fst"}) f.put(fst, 4_096L);
            melo = tarBz2("melo-zh/", f);
        }
        return melo;
    }

    /** ZipVoice: encoder and decoder over 1 MB, lexicon, tokens, espeak-ng-data/ (ZipVoice.ready). */
    static synchronized byte[] zipPack() throws IOException {
        if (zip == null) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("encoder.int8.onnx", 2_000_000L);
            f.put("decoder.int8.onnx", 2_000_000L);
            f.put("lexicon.txt", "你 n i3\n好 h ao3\n书 sh u1\n");
            f.put("tokens.txt", "_ 0\nn 1\ni3 2\nh 3\nao3 4\nsh 5\nu1 6\n");
            f.put("espeak-ng-data/", null);
            zip = tarBz2("zipvoice/", f);
        }
        return zip;
    }

    /** A tar.bz2 under one top folder; a Long value is that many zero bytes, a String is text, null a folder. */
    private static byte[] tarBz2(String top, Map<String, Object> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(bytes))) {
            byte[] zeros = new byte[1 << 16];
            for (Map.Entry<String, Object> e : files.entrySet()) {
                TarArchiveEntry entry = new TarArchiveEntry(top + e.getKey());
                byte[] text = e.getValue() instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : null;
                long size = text != null ? text.length : e.getValue() instanceof Long n ? n : 0;
                if (e.getValue() != null) entry.setSize(size);
                tar.putArchiveEntry(entry);
                if (text != null) tar.write(text);
                else for (long left = size; left > 0; left -= zeros.length) tar.write(zeros, 0, (int) Math.min(left, zeros.length));
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Sends head, then zero bytes up to exactly total bytes. */
    private static void padded(HttpExchange ex, byte[] head, long total) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, total);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(head);
            byte[] zeros = new byte[1 << 16];
            for (long left = total - head.length; left > 0; left -= zeros.length) out.write(zeros, 0, (int) Math.min(left, zeros.length));
        }
    }

    /** A 120x160 PNG of one colour, its hue taken from the name. */
    private static void cover(HttpExchange ex, String name) throws IOException {
        BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.45f, 0.85f);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ReplacementServer.send(ex, 200, "image/png", png.toByteArray());
    }

    /** The apk named by Robolectric's test_config.properties when there is one, else a few bytes. */
    private static byte[] builtApk() {
        try (InputStream in = ContentRoutes.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            Properties p = new Properties();
            if (in != null) p.load(in);
            String apk = p.getProperty("android_resource_apk");
            if (apk != null && Files.isRegularFile(Path.of(apk))) return Files.readAllBytes(Path.of(apk));
        } catch (IOException ignored) {
            // fall through to the placeholder bytes
        }
        return "update package".getBytes(StandardCharsets.US_ASCII);
    }
}
