/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): drama lists, search, favourites and unlock state, computed over the catalog (Catalog). Pages are 1-based. */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import java.util.List;

public interface IDJXService {
    void requestDramaCategoryList(IDJXCallback<List<String>> cb);
    void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> cb);
    /** order true: newest first */
    void requestAllDrama(int page, int count, boolean order, IDJXCallback<List<DJXDrama>> cb);
    /** order 0: catalog order, else newest first */
    void requestDramaByCategory(String category, int page, int count, int order, IDJXCallback<List<DJXDrama>> cb);
    void searchDrama(String query, boolean isFuzzy, int page, int count, IDJXCallback<List<DJXDrama>> cb);
    void favorDrama(long dramaId, int episode, boolean favor, IDJXCallback<Object> cb);
    void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> cb);
    void requestDrama(List<Long> ids, IDJXCallback<List<DJXDrama>> cb);

    interface IDJXCallback<T> {
        void onSuccess(T data, DJXOthers others);
        void onError(DJXError error);
    }
}
