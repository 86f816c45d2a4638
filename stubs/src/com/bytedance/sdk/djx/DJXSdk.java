/* Stand-in for the short-drama content SDK (com.bytedance.sdk.djx): entry point. Nothing needs starting: the catalog loads on first use. */
package com.bytedance.sdk.djx;

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;

public final class DJXSdk {
    private DJXSdk() {}

    public static IDJXService service() { return Catalog.I; }

    public static boolean isStartSuccess() { return true; }

    public static WidgetFactory factory() { return WidgetFactory.I; }

    public static final class WidgetFactory {
        static final WidgetFactory I = new WidgetFactory();

        public IDJXWidget createDramaDetail(DJXWidgetDramaDetailParams p) { return DJXDramaDetailWidget.of(p); }

        public IDJXWidget createDramaHome(DJXWidgetDramaHomeParams p) { return DJXDramaHomeWidget.of(p); }
    }
}
