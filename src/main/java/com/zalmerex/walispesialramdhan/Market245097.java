package com.zalmerex.walispesialramdhan;

import android.content.Context;
import android.widget.Toast;

public class Market245097 {
    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market245097_sublink);

        if (PlayStoreLinks.isAmazonStore()) {
            String id = PlayStoreLinks.getAmazonAppId(sublink);
            if (id.length() > 0) {
                PlayStoreLinks.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/"
                        + id);
            } else {
                // No app id for the Amazon store, so no link can be opened.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (PlayStoreLinks.isAlternateMarket()) {
            String id = PlayStoreLinks.getAlternateMarketId(context, sublink);
            // A null or empty id opens nothing, and unlike the Amazon branch shows no message.
            if (id != null && !id.equals("")) {
                PlayStoreLinks.openLink(context, id, id);
            }
        } else {
            String httpfallback = (sublink.startsWith("details?") || sublink.startsWith
                    ("developer?")) ? "http://play.google.com/store/apps/" + sublink :
                    (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" + sublink :
                            "http://play.google.com/store/" + sublink);
            PlayStoreLinks.openLink(context, "market://" + sublink, httpfallback);
        }
    }
}
