/*
 * Shows a forum topic's description, screenshots and attached files for one app, and works out
 * which attachments are updates for it. onActivityCreated may show a cached copy at once, then
 * fetchDescription asks HttpHelper for the topic. onAppInfo then leads to fetchAttachments and
 * then fetchFileInfo, which reads the server's file data and checks signatures. Each stage sets a
 * bit in loaderState, and updateLoadingState reports the combined result to the listener, or marks
 * it pending until a listener is attached. Most menu items stay hidden or show a progress view
 * until all three bits are set, and the state is saved and restored through the instance bundle.
 */
package ru.pelnetia.app4pda.fragments;

import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.internal.view.SupportMenu;
import android.support.v4.internal.view.SupportMenuItem;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelnetia.app4pda.R;
import ru.pelnetia.app4pda.dialog.AttachmentFilesDialog;
import ru.pelnetia.app4pda.fragments.base.DescriptionFragment;
import ru.pelnetia.app4pda.items.AppInfo2;
import ru.pelnetia.app4pda.items.AppItem;
import ru.pelnetia.app4pda.items.DownloadFile;
import ru.pelnetia.app4pda.items.Downloadable;
import ru.pelnetia.app4pda.items.Forum;
import ru.pelnetia.app4pda.items.ListItem;
import ru.pelnetia.app4pda.items.AppInfo;
import ru.pelnetia.app4pda.items.NewAppItem;
import ru.pelnetia.app4pda.items.PackageItem;
import ru.pelnetia.app4pda.items.SoftwareInfo;
import ru.pelnetia.app4pda.items.TitledItem;
import ru.pelnetia.app4pda.items.WrappedDownloadItem;
import ru.pelnetia.app4pda.auth.MarketClient;
import ru.pelnetia.app4pda.services.AppChangeCallback;
import ru.pelnetia.app4pda.services.IWorkService;
import ru.pelnetia.app4pda.ui.ImageDetailActivity;
import ru.pelnetia.app4pda.backup.CacheDatabase;
import ru.pelnetia.app4pda.backup.HttpHelper;
import ru.pelnetia.app4pda.backup.PackageHelper;
import ru.pelnetia.app4pda.backup.PrefHelper;
import ru.pelnetia.app4pda.icon.ImageFetcher;
import ru.pelnetia.app4pda.icon.ImageWorker;

public class ForumDescriptionFragment
        extends DescriptionFragment
        implements
        HttpHelper.ParsedPageCallback {

    /**
     * Bit flags OR-ed into loaderState, one per loading stage; hasFlag(A | B) is true only when
     * every listed bit is set.
     */
    private static final int STATE_FORUM_LOADED = 1;
    private static final int STATE_FILES_ATTACHED = 2;
    private static final int STATE_FILE_INFO_RECEIVED = 4;

    /**
     * Parsed topic data, either from the network or from the cache; null until one of them
     * delivers, and renderDescription does nothing while it is null.
     */
    private SoftwareInfo forumInfo;
    /**
     * Page items gathered by onPage across every parsed page, passed to the HTML debug screen.
     */
    private List<ListItem> debugInfo = new ArrayList<ListItem>();

    private int topicId;
    private AppInfo2 linkedAppInfo;

    /**
     * All known attachments keyed by file id; updatedFiles holds the same DownloadFile objects,
     * but only those that pass the update checks in fetchFileInfo.
     */
    private SparseArray<DownloadFile> attachmentFiles = new SparseArray<DownloadFile>();
    private SparseArray<DownloadFile> updatedFiles = new SparseArray<DownloadFile>();
    private CacheDatabase descriptionCache;
    private HttpHelper forumApi;
    private MarketClient updateManager;
    private PackageHelper signatureVerifier;
    /**
     * True only when the shorter description text was shown, which lets onMoreClick open the full
     * text.
     */
    private boolean descriptionTrimmed;
    private String debugHtml;
    /**
     * Bit set of the STATE_* flags; saved and restored with the instance state, so a recreated
     * fragment keeps its progress.
     */
    private int loaderState;

    /**
     * Builds the list for the attachment dialog: at most one market entry first, then every file
     * in the given array. With omitNewer set, the market entry is added only if its version code
     * is above item's latest version.
     */
    private ArrayList<Downloadable> collectAttachments(SparseArray<DownloadFile> files, boolean omitNewer) {
        ArrayList<Downloadable> items = new ArrayList<Downloadable>();
        AppInfo marketInfo = item.getMarketInfo();

        // Добавляем первым в список файл play market
        if(mSettings.isFullVersion() && mSettings.hasPlayStoreToken() &&
                marketInfo != null && !marketInfo.isRestricted() &&
                marketInfo.getFiles() != null && !TextUtils.isEmpty(marketInfo.getDownloadUrl()) &&
                (!omitNewer || item.getLatestVersion() < marketInfo.getVersionCode()) &&
                marketInfo.isForceUpdate() && marketInfo.getFiles().size() > 0) {
            items.add(new AppItem(marketInfo));
        }

        // Each file is inserted at the same index, just after the market entry, so files come out
        // in reverse key order: ids 3, 7, 9 give the market entry (if any), then 9, 7, 3.
        int offset = items.size();
        for(int i = 0; i < files.size(); ++i) {
            items.add(offset, files.valueAt(i));
        }
        return items;
    }

    /**
     * Receives package change events from the work service and asks the listener to reload, but
     * only when the changed package equals the shown item's package.
     */
    private AppChangeCallback.Stub workListener = new AppChangeCallback.Stub() {
        @Override
        public void onAppChanged(ru.pelnetia.app4pda.items.AppInfo2 apkInfo) {
            if(listener != null && apkInfo != null &&
                    item != null && apkInfo.getPackageName().equals(item.getPackageName()))
                listener.onLoadRequested();

        }
    };

    /**
     * The bundle keys here must match those read in readArguments, which setArguments calls
     * immediately.
     */
    public static ForumDescriptionFragment newInstance(AppInfo2 linkedApp, PackageItem defaultApp, int topicId) {
        ForumDescriptionFragment fragment = new ForumDescriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("linked_app_info", linkedApp);
        bundle.putParcelable("app_info", defaultApp);
        bundle.putInt("topic_id", topicId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null bundle leaves all three fields unchanged.
     */
    private void readArguments(Bundle args) {
        if(args != null) {
            linkedAppInfo = args.getParcelable("linked_app_info");
            item = args.getParcelable("app_info");
            topicId = args.getInt("topic_id");
        }
    }

    /**
     * Merges files into attachmentFiles by file id, skipping null entries. Called with the
     * description's dependencies and again with the fetched attachment list.
     */
    private void indexAttachments(ArrayList<DownloadFile> files) {
        for(int i = 0; i < files.size(); ++i) {
            DownloadFile downloadItem = files.get(i);
            if(downloadItem != null) {
                // The first object stored for an id is kept, so later lists never replace one that
                // fetchFileInfo may already have filled.
                if(attachmentFiles.get(downloadItem.getFileId()) == null)
                    attachmentFiles.put(downloadItem.getFileId(), downloadItem);
            }
        }
    }

    /**
     * Отсоединение вьюхи от родительского контейнера
     */
    private boolean detachFromParent(View child) {
        // Returns true only if the view had a ViewManager parent and was removed; bindScreenshot
        // stores this result as the screenshot's flag.
        boolean viewDetached = false;
        ViewParent viewParent = child.getParent();
        if(viewParent != null && viewParent instanceof ViewManager) {
            ((ViewManager)viewParent).removeView(child);
            viewDetached = true;
        }
        return viewDetached;
    }

    /**
     * All bits of flag must be set: with loaderState 3, hasFlag(7) gives 3 & 7 = 3, not 7, so it
     * returns false.
     */
    private boolean hasFlag(int flag) {
        return (loaderState & flag) == flag;
    }

    /**
     * Планирование вызова загрузки списка файлов
     */
    private void scheduleAttachmentLoad() {
        // Fetches attachments after the default delay only if they were not fetched yet; otherwise
        // it only re-reports the loading state.
        if(!hasFlag(STATE_FILES_ATTACHED)) {
            runOnUiThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchAttachments();
                }
            }, DELAY_ACTION_DEFAULT);
        }
        else
            updateLoadingState();
    }

    /**
     * The result comes back through onAppInfo or onError on this fragment, and onRetry calls this
     * again.
     */
    private void fetchDescription() {
        showProgressMessage(R.string.dlg_get_app_desc);
        // A item with custom rules changes how the topic page is parsed.
        forumApi.fetchAppRules(topicId, item != null && item.isCustomRules(), this);
    }

    /**
     * Called only from the attachment callback, just after STATE_FILES_ATTACHED is set.
     */
    private void fetchFileInfo() {
        // File info is requested only once both
        // the description and the attachment list have arrived. If either is missing, nothing is
        // sent and STATE_FILE_INFO_RECEIVED is not raised by this call.
        if(hasFlag(STATE_FORUM_LOADED | STATE_FILES_ATTACHED)) {
            HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
            request.setScriptName("getFileInfo.php");
            request.addParam("topic_id", topicId);
            forumApi.requestJson(request, new HttpHelper.EmptyJsonListener() {

                // An array response carries no per-file data, so files stay as they are and only
                // the stage is marked done.
                public void onArrayResponse(JSONArray response) {
                    loaderState |= STATE_FILE_INFO_RECEIVED;
                    updateLoadingState();
                }

                @Override
                public void onResponse(JSONObject response) {
                    // The device ABI flags are read once per response and compared with each
                    // file's flags below.
                    int cpuAbiIndex = PrefHelper.getCpuAbiFlags();
                    // Чтение статуса найденных файлов
                    if(response != null && response.has("data")) {
                        // Caches installed signatures per package name so the package manager is
                        // queried at most once per package. Packages with no signatures are not
                        // stored, so a later file of the same package queries again.
                        Map<String, Signature[]> signatures = new HashMap<String, Signature[]>();
                        // Проверяем все файлы с помощью секций сигнатуры
                        JSONArray array = response.optJSONArray("data");
                        for(int i = 0; i < array.length(); ++i) {
                            JSONObject entry = array.optJSONObject(i);
                            // Entries whose file_id is not in attachmentFiles are ignored;
                            // fillFromJson updates the stored object itself.
                            if(entry != null && attachmentFiles.size() > 0) {
                                int fileId = entry.optInt("file_id");
                                DownloadFile downloadItem = attachmentFiles.get(fileId);
                                if(downloadItem != null) {
                                    downloadItem.fillFromJson(entry);
                                    String packageName = downloadItem.getPackageName();
                                    if(downloadItem.hasPackageName() && !signatures.containsKey(packageName)) {
                                        Signature[] currentSignature = signatureVerifier.getSignatures(packageName);
                                        if(currentSignature != null)
                                            signatures.put(packageName, currentSignature);
                                    }
                                    // Проверка сигнатуры
                                    String signature = entry.optString("signature");
                                    // signatures.get gives null when the package is not installed
                                    // or has no name, and checkSignature decides the status for
                                    // that case.
                                    downloadItem.setSignatureStatus(
                                            signatureVerifier.checkSignature(signature, signatures.get(packageName)));

                                    // Проверка версии
                                    if(item != null && item.getLatestVersion() < downloadItem.getVersionCode() &&
                                            TextUtils.equals(item.getPackageName(), packageName) &&
                                            // Архитектура файла подходит
                                            downloadItem.hasFlag(cpuAbiIndex) &&
                                            downloadItem.getMinSdk() <= Build.VERSION.SDK_INT &&
                                            // Версия кода валидна, либо проверка отключена
                                            (!mSettings.isVersionCodeCheck() || downloadItem.isVersionCodeValid())) {
                                        // A file becomes an update only if all of these hold: it
                                        // is newer than item's latest version, has item's package
                                        // name, matches the device ABI, has a minimum SDK no
                                        // higher than the running one, and has a valid version
                                        // code unless that check is off. Example: latest version
                                        // 100, file version 105, minSdk 21 on SDK 28 qualifies.
                                        updatedFiles.put(fileId, downloadItem);
                                    }
                                }
                            }
                        }
                    }
                    // The stage is marked done even when the response is null or has no data, so
                    // loading still completes.
                    loaderState |= STATE_FILE_INFO_RECEIVED;
                    updateLoadingState();
                }

                @Override
                public boolean runOnCallerThread() {
                    return true;
                }
            });
        }
    }

    /**
     * Rebuilds the HTML shown for the description. In the full version it adds a price block and a
     * changelog block from the market info, then the description itself. Called again whenever
     * market data or new topic data arrives.
     */
    private void renderDescription() {
        if(forumInfo != null) {
            StringBuilder additionalText = new StringBuilder();
            
            if(mSettings.isFullVersion() && item != null && item.hasMarketInfo()) {
                // The text is HTML-encoded before its line breaks become <br/> tags, so only those
                // tags reach the page.
                String price = item.getMarketInfo().getChecksum();
                if(!item.getMarketInfo().isFlagged() && !TextUtils.isEmpty(price))
                    additionalText.append("<div class='cost'><span style='font-weight:bold; text-transform:uppercase;'>\u0426\u0435\u043d\u0430 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b </span> ").
                            append(TextUtils.htmlEncode(price).replaceAll("\n", "<br/>")).append("</div><br/><br/>");
                
                String changelog = item.getMarketInfo().getFileVersion();
                if(!TextUtils.isEmpty(changelog)) {
                    additionalText.append("<div class='changelog'><span style='font-weight:bold; text-transform:uppercase;'>\u0421\u043f\u0438\u0441\u043e\u043a \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 </span><br/><br/>");
                    additionalText.append(TextUtils.htmlEncode(changelog).replaceAll("\n", "<br/>")).append("</div><br/>");
                }
            }
            
            if(listener != null)
                listener.onLoadRequested();
            
            // With forum_cut_post on (the default), the text from getAuthor is shown; if that is
            // empty, or the setting is off, the text from getCategory is shown instead.
            String description = mSettings.getBoolean("forum_cut_post", true) ? forumInfo.getAuthor() : null;
            // Set before the fallback, so it records whether the shorter text was actually used.
            descriptionTrimmed = !TextUtils.isEmpty(description);
            if(TextUtils.isEmpty(description))
                description = forumInfo.getCategory();
            showContent(additionalText.toString() + "<div class='description'>" + 
                    description + "</div>");

            // Screenshots are shown once per view: the hidden flag is set here and cleared in
            // onDestroyView, so a rebuilt view shows them again.
            if(!forumInfo.isHidden()) {
                showScreenshots(forumInfo.getScreens().size());
                forumInfo.setHidden(true);
            }
        }
    }

    /**
     * Линковка приложения
     */
    private void linkApp() {
        // Does nothing when the link service is absent; a RemoteException is printed and not
        // passed on.
        if(mAppContext.getLinkService() != null) {
            try {
                mAppContext.getLinkService().addListener(linkedAppInfo.getPackageName(), forumInfo, 1);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Отмена линковки приложения
     */
    private void unlinkApp() {
        // Same guard and error handling as linkApp, calling retry for the linked package.
        if(mAppContext.getLinkService() != null) {
            try {
                mAppContext.getLinkService().retry(linkedAppInfo.getPackageName());
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With a listener, reports loading (true while any of the three stages is unfinished) and
     * readiness. Without one, it sets loadPending so setListener can replay the state later.
     */
    private void updateLoadingState() {

        if(listener != null) {
            listener.onLoadingChanged(!hasFlag(STATE_FORUM_LOADED | STATE_FILES_ATTACHED | STATE_FILE_INFO_RECEIVED));
            listener.onReady();
            loadPending = false;
        } else loadPending = true;
    }

    /**
     * Looks up attachmentFiles only; entries in updatedFiles are the same objects, so they are
     * found here too.
     */
    @Override
    protected Downloadable findDownloadById(int i) {
        return attachmentFiles.get(i);
    }

    /**
     * Renders only after onCreate has set forumApi.
     */
    @Override
    public void activatePageMode() {
        if(forumApi != null)
            renderDescription();
    }

    @Override
    public void onError(int statusCode, String message) {
        // The description stage counts as finished even on failure, so the listener gets loading
        // false below.
        loaderState |= STATE_FORUM_LOADED;

        showError(message);
        // При ошибке 404 отправляем запрос на скрытие темы
        if(topicId > 0 && statusCode == 404 && mSettings.isLoggedIn()) {
            HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
            request.setScriptName("setAppInfo.php");
            request.addParam("action", "hide");
            request.addParam("app_url", topicId);
            forumApi.requestJsonDefault(request);
        }
        // onLoadingChanged receives false here, because the flag was just set.
        if(listener != null) {
            listener.onLoadingChanged(!hasFlag(STATE_FORUM_LOADED));
            listener.onRetryRequested();
        }
    }

    @Override
    protected void onScreenshotClick(ImageView v, int i) {
        // Opens the image viewer on the tapped index with the full screenshot list; nothing
        // happens when there are no screenshots.
        if(forumInfo.getScreens().size() > 0) {
            Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
            intent.putExtra("extra_current_page", i);
            intent.putParcelableArrayListExtra("extra_image_urls", forumInfo.getScreens());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    @Override
    public void onPage(List<ListItem> items, String response) {
        // Items are added up across calls; the HTML keeps only the latest non-null page.
        debugInfo.addAll(items);
        if(response != null)
            debugHtml = response;
    }

    @Override
    public void setListener(Listener listener) {
        // loadPending is read before the listener is stored, and the state is replayed only if an
        // earlier update found no listener.
        boolean runPendingLoad = loadPending;
        super.setListener(listener);
        if(this.listener != null && runPendingLoad)
            this.listener.onLoadingChanged(!hasFlag(STATE_FORUM_LOADED | STATE_FILES_ATTACHED | STATE_FILE_INFO_RECEIVED));
    }

    @Override
    public void onAppInfo(SoftwareInfo info) {
        // An info with a null or empty name is rejected. The error is shown only if nothing, not
        // even a cached copy, is displayed, so a cached description survives a bad reply.
        if(info == null || info.getName() == null || info.getName().length() == 0) {
            if(forumInfo == null)
                showErrorMessage(R.string.error_load_description);
        }
        else {
            // Network data is marked not pinned; cache-parsed data is marked pinned, which drives
            // the warning menu item and stops it from being uploaded again.
            forumInfo = info;
            forumInfo.pinned = false;
        }

        if(forumInfo != null) {
            // индексируем использованные файлы для быстрого поиска при обновлении списка
            indexAttachments(forumInfo.getDependencies());
        }
        
        // Поднимаем флаг загрузки описания
        loaderState |= STATE_FORUM_LOADED;


        // Обновляем описание приложения на сервере, если оно загружено с форума, а не из кэша
        if(forumInfo != null &&
                (!forumInfo.pinned && !TextUtils.isEmpty(forumInfo.getName())) &&
                (item == null || !(item instanceof WrappedDownloadItem) &&
                item.applyUpdate(forumInfo))) {
            // обновляем информацию
            HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(mAppContext);
            // Sent only for non-pinned data with a name, and only when item is null, or is not a
            // WrappedDownloadItem and applyUpdate(forumInfo) returns true.
            request.setScriptName("setAppInfo.php");
            request.addParam("action", "set");
            // В начало добавляем идентификатор темы,
            // потом кодированный json
            String data = topicId + "#" +
                    Base64.encodeToString(forumInfo.toString().getBytes(), Base64.DEFAULT) + "#";
            // время отправки данных
            data += String.valueOf(new Date().getTime()) + "#";
                    // пользовательские метки в конце
                    data += forumInfo.getTagsString();
            // The payload has the form topicId#base64(info)#millis#tags, for example
            // "1234#<base64>#1700000000000#tags".
            request.addPostParam("app_info", data);
            forumApi.requestJson(request, new HttpHelper.EmptyJsonListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // On success, a NewAppItem's status is set to 0.
                    if(item instanceof NewAppItem)
                        ((NewAppItem)item).updateStatus(0);
                }
            });
        }
        // Обновляем интерфейс
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rendering, the attachment step and the state report run in this order on the UI
                // thread. scheduleAttachmentLoad either starts the file chain or, when files are
                // already known, reports the state itself.
                renderDescription();
                // Если список файлов не получен, планируем его загрузку
                scheduleAttachmentLoad();
                updateLoadingState();
            }
        });
    }

    @Override
    protected int getScreenshotId(int i) {
        // Uses the hash of the screenshot name as a stable id; a null entry gives 0.
        Forum screenshot = forumInfo.getScreens().get(i);
        return screenshot != null ? screenshot.getName().hashCode() : 0;
    }

    @Override
    protected void onRetry() {
        // Retrying always repeats the whole description request.
        fetchDescription();
    }

    @Override
    protected void bindScreenshot(ImageView v, final int i) {
        FragmentActivity activity = getActivity();
        if(activity != null) {
            final TitledItem screen = forumInfo.getScreens().get(i);
            // The image is requested with mode 2.
            screen.setMode(2);
            ImageFetcher.getInstance(activity).loadImage(screen, v, new ImageWorker.ImageLoadCallback() {
                @Override
                public void onImageLoaded(Drawable d) {
                    // The flag ends up true when the view was removed: it serves as the icon, is
                    // too small, or failed to load.
                    boolean flagged = false;
                    if(d != null) {
                        // The first screenshot is treated as the icon when its width is within 5%
                        // of its height: for 500x480 the range is 456 to 504, so it qualifies. It
                        // is then sent to the server, set on item and removed from the strip.
                        final int w = d.getIntrinsicWidth();
                        final int h = d.getIntrinsicHeight();
                        // Для первого скриншота подбираем иконку по условию
                        if(w > h - h * 0.05f &&
                                w < h + h * 0.05f &&
                                i == 0) {
                            // Обновляем ссылку на иконку и заполняет поле
                            HttpHelper.HttpRequest request = new HttpHelper.HttpRequest(getActivity());
                            request.setScriptName("setAppInfo.php");
                            request.addParam("app_url", topicId);
                            request.addParam("icon_url", screen.getName());
                            if(forumApi != null)
                                forumApi.requestJson(request, null);
                            if(item != null)
                                item.setIcon(screen.getName());

                            flagged = detachFromParent(v);
                        }
                        // Если размеры скриншота меньше указанных, то убираем картинку
                        else if(d.getIntrinsicHeight() * d.getIntrinsicWidth() < 320 * 240)
                            flagged = detachFromParent(v);
                    }
                    else
                        flagged = detachFromParent(v);
                    // The flag is stored on the screen object, so it outlives this callback.
                    screen.setFlag(flagged);
                }
            });
        }
    }

    /**
     * Получение файлов-зависимостей
     */
    public void fetchAttachments() {
        // Results are merged into attachmentFiles, the stage bit is set, and fetchFileInfo runs;
        // that call sends nothing unless the description is already loaded.
        forumApi.fetchAttachFiles(topicId, new HttpHelper.AttachFilesCallback() {
            @Override
            public void onAttachFiles(ArrayList<DownloadFile> files) {
                indexAttachments(files);

                loaderState |= STATE_FILES_ATTACHED;

                fetchFileInfo();
            }
        });
    }

    @Override
    protected boolean onMoreClick() {
        // The full text from getCategory opens only when the shorter text was shown; the return
        // value is descriptionTrimmed even when forumInfo is null.
        boolean moreAllowed = forumInfo != null && descriptionTrimmed;
        if(moreAllowed) {
            DescriptionOnlyFragment fragment = DescriptionOnlyFragment.newInstance(forumInfo.getCategory(), item, itemProvider);
            getSupportActivity().showFragment(fragment, "DescriptionForumFragment");
        }
        return descriptionTrimmed;
    }

    public String getDescriptionText() {
        // Returns the value of getLink, or null before any data arrives.
        return forumInfo != null ? forumInfo.getLink() : null;
    }

    @Override
    public int getIconRes() {
        // Resolves the icon through the current theme's pageForumIcon attribute.
        return getThemedResourceId(R.attr.pageForumIcon);
    }

    @Override
    public String getLocalTag() {
        return "DescriptionForumFragment";
    }

    @Override
    public String getTitle() {
        // Shows item's version text, or an empty string when there is no item.
        return item != null ? item.getVersion() : "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cache database and the market listener exist only in the full version, and the cache
        // only when forum caching is on. updateManager stays null otherwise, which onDestroyView
        // checks.
        if(mSettings.isFullVersion()) {
            if(mSettings.isForumCache())
                descriptionCache = CacheDatabase.getInstance(mAppContext);
            updateManager = MarketClient.getInstance(getActivity().getApplicationContext());
            updateManager.addListener(attachmentUpdateListener);
        }
        // item must be non-null here, since it is used without a check; market-only items listen
        // for package changes.
        if(item.isMarketOnly()) {
            try {
                IWorkService service = getWorkService();
                if(service != null)
                    service.registerCallback(workListener);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
        // forumInfo is null on a fresh start, but set after a restore, in which case only a redraw
        // is needed.
        if(forumInfo == null) {
            // Если есть БД кэша, то пытаемся вытащить из неё описание для отображения
            if(descriptionCache != null) {
                // В отдельном потоке, чтобы не блокировать интерфейс
                Thread parsingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Cache entries are keyed by topic id, and the stored page HTML is under
                        // key -1.
                        SparseArray<byte[]> cache = descriptionCache.getEntries(topicId);
                        SoftwareInfo parsedInfo = null;
                        // Если получен список, то запускаем распаршивание
                        if(cache != null) {
                            byte[] debugHtmlData = cache.get(-1);
                            if(debugHtmlData != null) {
                                updateLoadingState();
                                // Парсинг в том же потоке
                                String debugHtml = new String(debugHtmlData);
                                // Parsing runs on this background thread; the result is marked
                                // pinned so it is known to come from the cache.
                                parsedInfo = forumApi.parseAppInfo(topicId, debugHtml, null, null);
                                if(parsedInfo != null)
                                    parsedInfo.pinned = true;
                            }
                        }
                        final SoftwareInfo cachedInfo = parsedInfo;
                        // Отправка сообщения в главный поток
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cached copy is used only if no network result has arrived in
                                // the meantime, so it never replaces fresh data.
                                if(forumInfo == null && cachedInfo != null) {
                                    forumInfo = cachedInfo;
                                    renderDescription();
                                    // If the network fetch is still running, the listener is told
                                    // loading continues while the cached text is shown.
                                    if(!hasFlag(STATE_FORUM_LOADED) && listener != null)
                                        listener.onLoadingChanged(true);
                                }
                            }
                        });
                    }
                });
                parsingThread.start();
            }
            // Вызов загрузки описания
            runOnUiThreadDelayed(new Runnable() {
                // The network fetch is scheduled 300 ms later, whether or not a cache read was
                // started.
                @Override
                public void run() {
                    fetchDescription();
                }
            }, 300);
        }
        else
            renderDescription();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers are created here, before onActivityCreated or activatePageMode need them.
        forumApi = HttpHelper.getInstance(getActivity());
        signatureVerifier = PackageHelper.getInstance(getActivity());

        // After recreation the restored state is reported again, or kept pending until a listener
        // is set.
        if(savedInstanceState != null)
            updateLoadingState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clearing the hidden flag lets renderDescription add screenshots again to the next view.
        if(forumInfo != null)
            forumInfo.setHidden(false);
        super.onDestroyView();

        try {
            // Registering null replaces the callback set in onActivityCreated, so package events
            // stop reaching this fragment.
            IWorkService service = getWorkService();
            if(service != null)
                service.registerCallback((AppChangeCallback) null);
        } catch(RemoteException e) {
            e.printStackTrace();
        }
        if(updateManager != null)
            updateManager.removeListener(attachmentUpdateListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_link:
                unlinkApp();
                if(listener != null)
                    listener.onRetryRequested();
                return true;

            case R.id.menu_debug:
                HtmlDebugFragment fragment = new HtmlDebugFragment();
                Bundle args = new Bundle();
                // The cast relies on debugInfo being an ArrayList, which the field initializer and
                // the restored bundle provide.
                args.putParcelableArrayList("list", (ArrayList<ListItem>) debugInfo);
                if(forumInfo != null)
                    args.putString("input_html", forumInfo.getChangelog());
                args.putString("html_debug", debugHtml);
                if(this.item != null)
                    args.putString("app_name", this.item.getTitleText());
                fragment.setArguments(args);
                getSupportActivity().showFragment(fragment, "DescriptionForumFragment");
                return true;

            case R.id.menu_open_forum:
                if(mSettings != null)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://4pda.ru/forum/index.php?showtopic=" +
                            topicId + (mSettings.isForumNewPost() ? "&view=getnewpost" : ""))));
                return true;

            case R.id.menu_update_files:
                if(forumInfo != null) {
                    // Offers only the files that passed the update checks, plus the market entry
                    // if it is newer than the latest version.
                    DialogFragment dialog = AttachmentFilesDialog.newInstance(forumInfo.getName(),
                            collectAttachments(updatedFiles, true), forumInfo.getRating(), itemProvider);
                    dialog.setTargetFragment(this, 2);
                    dialog.show(getFragmentManager(), "AttachmentFilesDialog");
                    return true;
                }
                return false;

            case R.id.menu_attachment_files:
                if(forumInfo != null) {
                    // Offers every known attachment, plus the market entry without the version
                    // comparison.
                    DialogFragment dialog = AttachmentFilesDialog.newInstance(forumInfo.getName(),
                            collectAttachments(attachmentFiles, false), forumInfo.getRating(), itemProvider);
                    dialog.setTargetFragment(this, 2);
                    dialog.show(getFragmentManager(), "AttachmentFilesDialog");
                    return true;
                }
                return false;

            case R.id.menu_open_google_play:
                if(mSettings != null)
                    startActivity(mSettings.getPlayStoreIntent(this.item.getPackageName()));
                return true;

            case R.id.menu_unlink:
                if(forumInfo != null) {
                    linkApp();
                    if(listener != null)
                        listener.onRetryRequested();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareCustomOptionsMenu(SupportMenu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_warning);
        if(menuItem != null)
            menuItem.setVisible(forumInfo != null && forumInfo.pinned && hasFlag(STATE_FORUM_LOADED));

        // The link items are shown only when there is data and a linked app that is market-only,
        // has a different best link and a package other than item's. hasCount then picks which of
        // the two is shown.
        boolean appSelected = forumInfo != null && linkedAppInfo != null && linkedAppInfo.hasDifferentBestLink() &&
                linkedAppInfo.isMarketOnly() && !linkedAppInfo.getPackageName().equals(item.getPackageName());
        menuItem = menu.findItem(R.id.menu_link);
        if(menuItem != null)
            menuItem.setVisible(appSelected && linkedAppInfo.hasCount());
        menuItem = menu.findItem(R.id.menu_unlink);
        if(menuItem != null)
            menuItem.setVisible(appSelected && !linkedAppInfo.hasCount());

        menuItem = menu.findItem(R.id.menu_clone);
        if(menuItem != null)
            menuItem.setVisible(forumInfo != null);
    }

    @Override
    public void onPrepareCustomSplitActionMenu(Menu menu) {
        if(menu != null) {
            // Кнопка активируется если приложение готово
            MenuItem menuItem = menu.findItem(R.id.menu_update_files);
            if(menuItem != null) {
                // A newer link counts only when item is an AppInfo2.
                boolean newerLinkAvailable = item != null && item instanceof AppInfo2 &&
                        ((AppInfo2)item).hasNewerLink();
                // The update button waits for all three stages, needs updated files or a newer
                // link, and stays hidden for trialable items.
                menuItem.setVisible(hasFlag(STATE_FORUM_LOADED | STATE_FILES_ATTACHED | STATE_FILE_INFO_RECEIVED) &&
                        (updatedFiles.size() > 0 || newerLinkAvailable) && item != null && !item.isTrialable());
            }
            SupportMenuItem attachmentButton = (SupportMenuItem)menu.findItem(R.id.menu_attachment_files);
            if(attachmentButton != null) {
                // Until all three stages finish, this button shows a progress view instead of
                // being hidden.
                if(!hasFlag(STATE_FORUM_LOADED | STATE_FILES_ATTACHED | STATE_FILE_INFO_RECEIVED)) {
                    attachmentButton.setActionView(R.layout.actionbar_indeterminate_progress).setVisible(true);
                }
                else {
                    // A market entry may be offered even when the forum topic has no attachments,
                    // so the button can still be shown.
                    boolean playButtonVisible = false;
                    AppInfo marketInfo = item.getMarketInfo();
                    if(mSettings.isFullVersion() && mSettings.hasPlayStoreToken() &&
                            marketInfo != null && !marketInfo.isRestricted() &&
                            marketInfo.getFiles() != null && marketInfo.hasPackageName())
                        playButtonVisible = true;
                    attachmentButton.setActionView(null).setVisible(
                            (attachmentFiles != null && attachmentFiles.size() > 0) || playButtonVisible);
                }
            }
            menuItem = menu.findItem(R.id.menu_open_google_play);
            if(menuItem != null)
                menuItem.setEnabled(item != null && item.hasPackageName());

            if(listener != null)
                listener.onRetryRequested();
        }
    }

    @Override
    public void onPrepareOptionsMenu(SupportMenu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_debug);
        if(menuItem != null) {
            // The debug item is enabled once at least one parsed page has been collected.
            menuItem.setEnabled(debugInfo.size() > 0);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Keys here must match those written in onSaveInstanceState; a missing key gives default
        // or null values.
        topicId = bundle.getInt("topic_id");
        item = bundle.getParcelable("app_info");
        forumInfo = bundle.getParcelable("forum_info");
        linkedAppInfo = bundle.getParcelable("linked_app_info");

        attachmentFiles = bundle.getSparseParcelableArray("attachment_files");
        updatedFiles = bundle.getSparseParcelableArray("updated_files");

        descriptionTrimmed = bundle.getBoolean("is_description_trimmed");

        // Restoring the bit set means a finished stage is not repeated after recreation.
        loaderState = bundle.getInt("state_loader");

        debugInfo = bundle.getParcelableArrayList("forum_debug_info");
        debugHtml = bundle.getString("html_debug");
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saves everything onRestoreInstanceState reads, including partial loader progress and the
        // debug data.
        bundle.putInt("topic_id", topicId);
        bundle.putParcelable("app_info", item);
        bundle.putParcelable("forum_info", forumInfo);
        bundle.putParcelable("linked_app_info", linkedAppInfo);

        bundle.putSparseParcelableArray("attachment_files", attachmentFiles);
        bundle.putSparseParcelableArray("updated_files", updatedFiles);

        bundle.putBoolean("is_description_trimmed", descriptionTrimmed);

        bundle.putInt("state_loader", loaderState);

        bundle.putParcelableArrayList("forum_debug_info", (ArrayList<ListItem>) debugInfo);
        bundle.putString("html_debug", debugHtml);
    }

    @Override
    public void setArguments(Bundle bundle) {
        // Reading the arguments right away fills topicId, item and linkedAppInfo before any
        // lifecycle method runs.
        super.setArguments(bundle);
        readArguments(bundle);
    }

    /**
     * Redraws the description when market apps finish loading, so the price and changelog blocks
     * use the new market info.
     */
    MarketClient.AppsListener attachmentUpdateListener = new MarketClient.AppsListener() {
        @Override
        public void onAppsLoaded(List<AppInfo> appInfos) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    renderDescription();
                }
            });
        }

        @Override
        public void onComplete(boolean empty) {

        }

        @Override
        public void onError(String message) {

        }
    };

}
