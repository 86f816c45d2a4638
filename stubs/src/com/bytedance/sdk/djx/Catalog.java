/*
 * Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): the service behind DJXSdk.service().
 * The dramas come from djx/catalog.json on the class path (stubs/data); favourites, unlocked episodes
 * and the last played episode live in memory for the process. Callbacks run at once on the caller's thread.
 */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the catalog on first use and keeps it, then answers each IDJXService request by filtering
 * the rows, sorting them newest first by creation time where asked, and cutting out a 1-based
 * page; a page or count below 1 counts as 1. Each row becomes a fresh DJXDrama that carries the
 * in-memory favourite, unlock and last-played state, so a drama's favourite count is one higher
 * while it is favoured. A catalog that cannot be read reaches a service callback as error -1, and
 * an unknown drama id as -2. An empty search query matches nothing.
 */
final class Catalog implements IDJXService {
    static final Catalog I = new Catalog();

    private static final class Row {
        long id, created;
        String title, cover, type, desc;
        int total, status, favorites;
    }

    private List<Row> rows;
    private final Map<Long, Integer> favors = new LinkedHashMap<>(), unlocked = new HashMap<>(), played = new HashMap<>();

    private synchronized List<Row> rows() {
        if (rows != null) return rows;
        try (InputStream in = Catalog.class.getClassLoader().getResourceAsStream("djx/catalog.json")) {
            if (in == null) throw new IllegalStateException("djx/catalog.json is not on the class path");
            JSONArray a = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<Row> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Row r = new Row();
                r.id = o.getLong("id");
                r.title = o.getString("title");
                r.cover = o.optString("cover", null);
                r.type = o.getString("category");
                r.desc = o.optString("desc", "");
                r.total = o.getInt("total");
                r.status = o.getInt("status");
                r.favorites = o.optInt("favorites");
                r.created = o.optLong("created");
                list.add(r);
            }
            return rows = list;
        } catch (Exception e) {
            throw new IllegalStateException("djx catalog: " + e.getMessage(), e);
        }
    }

    private synchronized DJXDrama drama(Row r, int index) {
        DJXDrama d = new DJXDrama();
        d.id = r.id;
        d.title = r.title;
        d.coverImage = coverUrl(r.cover);
        d.type = r.type;
        d.index = index;
        d.total = r.total;
        d.status = r.status;
        d.favoriteCount = r.favorites + (favors.containsKey(r.id) ? 1 : 0);
        d.createTime = r.created;
        d.unlockIndex = unlocked.getOrDefault(r.id, 0);
        return d;
    }

    /** A relative cover path is served by the replacement server at gx.api.base. */
    private static String coverUrl(String c) {
        if (c == null || c.isEmpty() || c.contains("://")) return c;
        String base = System.getProperty("gx.api.base");
        if (base == null || base.isEmpty()) return null;
        return (base.endsWith("/") ? base : base + "/") + c;
    }

    private Row row(long id) {
        for (Row r : rows()) if (r.id == id) return r;
        return null;
    }

    // For the widgets.

    /** the drama at [index], or null for an unknown id */
    DJXDrama drama(long id, int index) {
        Row r = row(id);
        return r == null ? null : drama(r, index);
    }

    /** every drama, in recommendation order */
    List<DJXDrama> all() {
        List<DJXDrama> out = new ArrayList<>();
        for (Row r : rows()) out.add(listed(r));
        return out;
    }

    synchronized int unlocked(long id) { return unlocked.getOrDefault(id, 0); }

    synchronized void unlock(long id, int through) { unlocked.merge(id, through, Math::max); }

    synchronized void played(long id, int ep) { played.put(id, ep); }

    synchronized boolean favored(long id) { return favors.containsKey(id); }

    synchronized void favor(long id, int ep, boolean on) {
        if (on) favors.put(id, Math.max(1, ep)); else favors.remove(id);
    }

    // The service.

    /** A listed drama carries the episode last played, else the favourited one, else 0. */
    private synchronized DJXDrama listed(Row r) {
        Integer ep = played.getOrDefault(r.id, favors.get(r.id));
        return drama(r, ep == null ? 0 : ep);
    }

    private void page(List<Row> list, int page, int count, IDJXCallback<List<DJXDrama>> cb) {
        List<DJXDrama> out = new ArrayList<>();
        long from = (long) (Math.max(page, 1) - 1) * Math.max(count, 1);
        for (long i = from; i < Math.min(list.size(), from + Math.max(count, 1)); i++) out.add(listed(list.get((int) i)));
        cb.onSuccess(out, new DJXOthers());
    }

    private void query(int page, int count, IDJXCallback<List<DJXDrama>> cb, Predicate<Row> keep, boolean newest) {
        try {
            List<Row> list = new ArrayList<>();
            for (Row r : rows()) if (keep.test(r)) list.add(r);
            if (newest) list.sort(Comparator.comparingLong((Row r) -> r.created).reversed());
            page(list, page, count, cb);
        } catch (RuntimeException e) {
            cb.onError(new DJXError(-1, e.getMessage()));
        }
    }

    @Override public void requestDramaCategoryList(IDJXCallback<List<String>> cb) {
        try {
            LinkedHashSet<String> types = new LinkedHashSet<>();
            for (Row r : rows()) types.add(r.type);
            cb.onSuccess(new ArrayList<>(types), new DJXOthers());
        } catch (RuntimeException e) {
            cb.onError(new DJXError(-1, e.getMessage()));
        }
    }

    /** The catalog's own order is the recommendation order. */
    @Override public void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> cb) {
        query(page, count, cb, r -> true, false);
    }

    @Override public void requestAllDrama(int page, int count, boolean order, IDJXCallback<List<DJXDrama>> cb) {
        query(page, count, cb, r -> true, order);
    }

    @Override public void requestDramaByCategory(String category, int page, int count, int order, IDJXCallback<List<DJXDrama>> cb) {
        query(page, count, cb, r -> r.type.equals(category), order != 0);
    }

    /** Fuzzy: the words are found in the title, category or description; otherwise the title matches exactly. */
    @Override public void searchDrama(String query, boolean isFuzzy, int page, int count, IDJXCallback<List<DJXDrama>> cb) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        query(page, count, cb, r -> !q.isEmpty() && (isFuzzy
                ? (r.title + " " + r.type + " " + r.desc).toLowerCase(Locale.ROOT).contains(q)
                : r.title.toLowerCase(Locale.ROOT).equals(q)), false);
    }

    @Override public void favorDrama(long dramaId, int episode, boolean favor, IDJXCallback<Object> cb) {
        try {
            if (row(dramaId) == null) { cb.onError(new DJXError(-2, "no drama " + dramaId)); return; }
        } catch (RuntimeException e) {
            cb.onError(new DJXError(-1, e.getMessage()));
            return;
        }
        favor(dramaId, episode, favor);
        cb.onSuccess(favor, new DJXOthers());
    }

    /** Favourites in the order they were added, each at its favourited episode. */
    @Override public void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> cb) {
        List<Row> list = new ArrayList<>();
        try {
            List<Long> ids;
            synchronized (this) { ids = new ArrayList<>(favors.keySet()); }
            for (long id : ids) { Row r = row(id); if (r != null) list.add(r); }
        } catch (RuntimeException e) {
            cb.onError(new DJXError(-1, e.getMessage()));
            return;
        }
        page(list, page, count, cb);
    }

    @Override public void requestDrama(List<Long> ids, IDJXCallback<List<DJXDrama>> cb) {
        query(1, Integer.MAX_VALUE, new IDJXCallback<List<DJXDrama>>() {
            @Override public void onSuccess(List<DJXDrama> data, DJXOthers others) {
                if (data.isEmpty()) cb.onError(new DJXError(-2, "no drama " + ids)); else cb.onSuccess(data, others);
            }

            @Override public void onError(DJXError error) { cb.onError(error); }
        }, r -> ids != null && ids.contains(r.id), false);
    }
}
