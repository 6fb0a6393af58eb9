/*
 * Describes a package as HTML built from superclass fields plus three moderation fields read from
 * JSON: whether its link is blocked, when it was hidden and by whom. getDescriptionHtml builds a
 * short summary, while getLabel builds a fuller one with a store link on the package name, dates,
 * the link count and who hid it. Both pass the markup through Html.fromHtml. readJson must run
 * with non-null JSON before either text method, because hideDate is assigned only there and both
 * methods read it. Items of this type are not selectable.
 */
package ru.pelnetia.app4pda.items;

import android.text.Html;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import ru.pelnetia.app4pda.util.AppUtils;

public class PackageInfo2 extends LinkerItem {
    /**
     * True when "link_blocked" is 1; the package name in the description is then struck through.
     */
    private boolean blocked;
    private String hideEmail;
    /**
     * Built from "mod_date_action"; a missing key gives time 0, which both text methods treat as
     * "not hidden" and skip.
     */
    private Date hideDate;

    @Override
    public CharSequence getDescriptionHtml() {
        // Fields after the category start with "<br>", so an empty category makes the text begin
        // with a line break.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(getGroupName())) {
            sb.append("<b>Категория</b> : ").append(getGroupName());
        }
        if (!TextUtils.isEmpty(getVersion())) {
            sb.append("<br>").append("<b>Версия на форуме</b> : ").append(getVersion());
        }
        // A null forum date or one at time 0 is left out; a present date uses the day.month.year
        // pattern.
        if (getForumUpdate() != null && getForumUpdate().getTime() > 0) {
            sb.append("<br>").append("<b>Дата на форуме </b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate()));
        }
        if (hasPackageName()) {
            sb.append("<br>").append("<b>Лучшее имя пакета</b> : ").append(blocked ? "<strike>" : "").append(getPackageName()).append(blocked ? "</strike>" : "");
        }
        if (hideDate.getTime() > 0) {
            sb.append("<br>").append("<b>Дата скрытия</b> : ").append(AppUtils.formatDate(hideDate));
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    public CharSequence getLabel() {
        // Unlike the description, each line here ends with "<br>", and the package name, title and
        // category are always included even when empty.
        StringBuilder sb = new StringBuilder();
        sb.append("<b>Имя пакета</b> : ")
                .append("<a href='https://play.google.com/store/apps/details?id=").append(getPackageName()).append("'>")
                .append(getPackageName())
                .append("</a>")
                .append("<br>");
        sb.append("<b>Имя приложения</b> : ")
                .append(getTitleText())
                .append("<br>");
        sb.append("<b>Категория</b> : ")
                .append(getGroupName())
                .append("<br>");
        if (getVersion() != null) {
            sb.append("<b>Версия на форуме</b> : ")
                    .append(getVersion())
                    .append("<br>");
        }
        if (getForumUpdate() != null && getForumUpdate().getTime() > 0) {
            sb.append("<b>Дата на форуме </b> : ").append(new SimpleDateFormat("dd.MM.yyyy").format(getForumUpdate())).append("<br>");
        }
        if (getUpdateDate() != null && getUpdateDate().getTime() > 0) {
            sb.append("<b>Дата обновления</b> : ").append(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getUpdateDate())).append("<br>");
        }
        // The link count is followed by the link summary in parentheses, shown only when hasCount
        // is true.
        if (hasCount()) {
            sb.append("<b>Связь</b> : ")
                    .append(getCount())
                    .append(" (").append(getLinkSummary()).append(")")
                    .append("<br>");
        }
        if (hideDate.getTime() > 0) {
            sb.append("<br>").append("<b>Дата скрытия</b> : ").append(AppUtils.formatDate(hideDate));
        }
        // org.json's optString returns an empty string for a missing key, so the "hidden by" line
        // is skipped in that case.
        if (!TextUtils.isEmpty(hideEmail)) {
            sb.append("<br>").append("<b>Кем скрыта</b> : ").append(hideEmail);
        }
        return Html.fromHtml(sb.toString());
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean readJson(JSONObject json) {
        // The superclass result is returned unchanged; the moderation fields are updated only when
        // json is non-null.
        boolean ok = super.readJson(json);
        if (json != null) {
            blocked = json.optInt("link_blocked") == 1;
            hideDate = new Date(json.optLong("mod_date_action"));
            hideEmail = json.optString("mod_email");
        }
        return ok;
    }
}
