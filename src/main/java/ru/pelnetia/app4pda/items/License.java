/*
 * Immutable license record built from a JSON object and rendered as an HTML summary with Russian
 * labels. A missing JSON field becomes zero or an empty string through optInt, optLong and
 * optString, instead of throwing.
 */
package ru.pelnetia.app4pda.items;

import android.text.Html;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

import ru.pelnetia.app4pda.util.AppUtils;

public class License {

    private final int activeDevices;
    private final int allDevices;
    private final String email;
    private final String history;
    private final int licenseId;
    private final long purchaseNumber;
    private final Date purchaseDate;

    public License(JSONObject obj) {
        this.licenseId = obj.optInt("license_id");
        this.email = obj.optString("email");
        // date_buys is in seconds and Date expects milliseconds, so 1500 seconds becomes 1,500,000
        // ms. A missing field gives 0, which is the epoch.
        this.purchaseDate = new Date(obj.optLong("date_buys") * 1000);
        this.purchaseNumber = obj.optLong("no_buys");
        this.allDevices = obj.optInt("all_devices");
        this.activeDevices = obj.optInt("active_devices");
        this.history = obj.optString("history");
    }

    public CharSequence getSummaryHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<b>ID лицензии</b> : ").append(this.licenseId);
        sb.append("<br>").append("<b>Дата покупки</b> : ").append(AppUtils.formatDate(this.purchaseDate));
        sb.append("<br>").append("<b>Номер покупки</b> : ").append(this.purchaseNumber);
        sb.append("<br>").append("<b>Доступно устройств</b> : ").append(this.allDevices);
        sb.append("<br>").append("<b>Активировано устройств</b> : ").append(this.activeDevices);
        if (!TextUtils.isEmpty(this.history)) {
            // The history block is added only when it is not empty. Its newlines become <br/>
            // because HTML rendering would otherwise collapse them into spaces.
            sb.append("<br>").append("<b>История изменений почты</b> :<br/>").append(this.history.replaceAll("\n", "<br/>"));
        }
        return Html.fromHtml(sb.toString());
    }
}
