/*
 * Voice side of the replacement server: the online read-aloud voices (api/app/novel/edge), the
 * default voice (api/app/novel/voice/default), the ZipVoice prompt samples (api/app/novel/voices,
 * api/app/novel/voices/{id}/audio) and the TTS endpoint that EdgeSpeak calls. All audio is made
 * here: a WAV file, 16-bit mono PCM at 24 kHz, with a soft tone at the voice's pitch for each
 * spoken character and a pause for each punctuation mark, so its length follows the text and speed.
 *
 * TTS endpoint. api/app/novel/edge answers data = {voices:[{id,name}], url, version, defaultVoice};
 * EdgeSpeak calls that url (base + "api/app/novel/tts"):
 *   POST {url}, Content-Type: application/json
 *     {"text":"…", "voice":"zh-CN-XiaoxiaoNeural", "speed":1.0, "version":"1"}
 *     speed 1.0 is normal (held to 0.5..5); any voice id is spoken, the listed ones at their pitch.
 *   200, Content-Type: application/x-ndjson, one JSON object per line, flushed piece by piece
 *   (a piece of text ends after one of ，、；：。！？ or a line break):
 *     {"type":"boundary","offset":ms,"duration":ms,"textOffset":i,"textLength":n,"text":"…"}
 *         one per word (a Han character, or a run of other letters and digits); offset and
 *         duration are in milliseconds of the audio, textOffset/textLength index the request text;
 *     {"type":"audio","data":"<base64>"}
 *         the next bytes of one WAV file: the first audio line starts with its 44-byte header
 *         (which holds the total length), and all audio lines joined are the whole file;
 *     last {"type":"end","bytes":N,"durationMs":D,"covered":text length}.
 *   A blank text (or not a POST): HTTP 400 with {"code":1,"message":"…"}.
 */
package com.alnovik.transfer.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VoiceAudio {
    static final int RATE = 24_000;
    static final String VERSION = "1";

    /** api/app/novel/edge */
    static Map<String, Object> edge(String base) {
        List<Map<String, Object>> voices = new ArrayList<>();
        for (NovelPages.Voice v : NovelPages.DATA.voices) voices.add(Map.of("id", v.id, "name", v.name));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("voices", voices);
        m.put("url", base + "api/app/novel/tts");
        m.put("version", VERSION);
        m.put("defaultVoice", NovelPages.DATA.voices.get(0).id);
        return m;
    }

    /** api/app/novel/voice/default */
    static Map<String, Object> defaultVoice() {
        NovelPages.Voice v = NovelPages.DATA.voices.get(0);
        return Map.of("engine", "edge", "id", v.id, "name", v.name);
    }

    /** api/app/novel/voices: the prompt samples, with the words each one says. */
    static List<Map<String, Object>> samples(String base) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (NovelPages.Voice s : NovelPages.DATA.samples) {
            long id = Long.parseLong(s.id);
            out.add(Map.of("id", id, "name", s.name, "text", s.text,
                    "audioUrl", base + "api/app/novel/voices/" + id + "/audio"));
        }
        return out;
    }

    /** api/app/novel/voices/{id}/audio */
    static void sampleAudio(HttpExchange ex, String id) throws IOException {
        for (NovelPages.Voice s : NovelPages.DATA.samples) {
            if (s.id.equals(id)) {
                Speech sp = speak(s.text, s.pitch, 1f);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(header(sp.pcm.length));
                out.write(sp.pcm);
                ReplacementServer.send(ex, 200, "audio/wav", out.toByteArray());
                return;
            }
        }
        ReplacementServer.send(ex, 404, "text/plain; charset=utf-8", "no such sample".getBytes(StandardCharsets.UTF_8));
    }

    /** POST api/app/novel/tts, as the comment at the top says. */
    static void tts(HttpExchange ex) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            req = new JsonObject();
        }
        String text = req.has("text") ? req.get("text").getAsString() : "";
        String voice = req.has("voice") ? req.get("voice").getAsString() : "";
        float speed = req.has("speed") ? req.get("speed").getAsFloat() : 1f;
        if (!"POST".equals(ex.getRequestMethod()) || text.isBlank()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", 1);
            m.put("message", "要念的文字是空的");
            m.put("data", null);
            ReplacementServer.send(ex, 400, "application/json; charset=utf-8",
                    ReplacementServer.GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
            return;
        }
        int pitch = 200 + Math.floorMod(voice.hashCode(), 120);
        for (NovelPages.Voice v : NovelPages.DATA.voices) if (v.id.equals(voice)) pitch = v.pitch;
        Speech sp = speak(text, pitch, speed);
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            int word = 0, sent = 0;
            byte[] head = header(sp.pcm.length);
            for (int end : sp.pieceEnds) {
                StringBuilder lines = new StringBuilder();
                int until = sp.pcm.length;
                for (; word < sp.words.size(); word++) {
                    int[] w = sp.words.get(word);
                    if (w[2] >= end) {
                        until = w[0] * 48;
                        break;
                    }
                    Map<String, Object> b = new LinkedHashMap<>();
                    b.put("type", "boundary");
                    b.put("offset", w[0]);
                    b.put("duration", w[1]);
                    b.put("textOffset", w[2]);
                    b.put("textLength", w[3]);
                    b.put("text", text.substring(w[2], w[2] + w[3]));
                    lines.append(ReplacementServer.GSON.toJson(b)).append('\n');
                }
                if (end >= text.length()) until = sp.pcm.length;
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                if (sent == 0) chunk.write(head);
                chunk.write(sp.pcm, sent, until - sent);
                sent = until;
                lines.append("{\"type\":\"audio\",\"data\":\"")
                        .append(Base64.getEncoder().encodeToString(chunk.toByteArray())).append("\"}\n");
                out.write(lines.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write(("{\"type\":\"end\",\"bytes\":" + (head.length + sp.pcm.length) + ",\"durationMs\":"
                    + sp.pcm.length / 48 + ",\"covered\":" + text.length() + "}\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** PCM16 LE samples; words as {offsetMs, durationMs, textOffset, textLength}; piece ends as text indexes. */
    static final class Speech {
        byte[] pcm;
        final List<int[]> words = new ArrayList<>();
        final List<Integer> pieceEnds = new ArrayList<>();
    }

    /** Lays the text out in time: 200 ms a Han character, 80 ms another letter or digit, pauses at marks. */
    static Speech speak(String text, int pitch, float speed) {
        float k = 1f / Math.max(0.5f, Math.min(5f, speed));
        Speech sp = new Speech();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int ms = 0;
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            boolean han = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (han || Character.isLetterOrDigit(c)) {
                int j = i + 1;
                while (!han && j < text.length() && Character.isLetterOrDigit(text.charAt(j))
                        && Character.UnicodeScript.of(text.charAt(j)) != Character.UnicodeScript.HAN) j++;
                int start = ms;
                for (int p = i; p < j; p++) ms += tone(pcm, pitch + (text.charAt(p) % 7) * 8, (int) ((han ? 200 : 80) * k));
                sp.words.add(new int[] {start, ms - start, i, j - i});
                i = j;
                continue;
            }
            int pause = "，、；：,;:".indexOf(c) >= 0 ? 200 : "。！？!?\n".indexOf(c) >= 0 ? 350 : Character.isWhitespace(c) ? 40 : 0;
            ms += silence(pcm, (int) (pause * k));
            if ("，、；：。！？\n".indexOf(c) >= 0) sp.pieceEnds.add(i + 1);
            i++;
        }
        if (sp.pieceEnds.isEmpty() || sp.pieceEnds.get(sp.pieceEnds.size() - 1) < text.length()) sp.pieceEnds.add(text.length());
        sp.pcm = pcm.toByteArray();
        return sp;
    }

    /** A tone of ms milliseconds with 10 ms fades; returns ms. */
    private static int tone(ByteArrayOutputStream pcm, int hz, int ms) {
        int n = ms * 48 / 2, fade = RATE / 100;
        for (int s = 0; s < n; s++) {
            double env = Math.min(1.0, Math.min(s, n - 1 - s) / (double) fade);
            int v = (int) (Math.sin(2 * Math.PI * hz * s / RATE) * 8000 * env);
            pcm.write(v);
            pcm.write(v >> 8);
        }
        return ms;
    }

    private static int silence(ByteArrayOutputStream pcm, int ms) {
        pcm.writeBytes(new byte[ms * 48]);
        return ms;
    }

    /** The 44-byte header of a PCM16 mono WAV at RATE holding dataBytes. */
    static byte[] header(int dataBytes) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        h.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return h.array();
    }
}
