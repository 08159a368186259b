/*
 * Resolves configuration strings for the current process environment from a bundled XML asset, and
 * fills a domain placeholder in them with a domain fetched from a remote JSON file. Init stores
 * the activity and starts domain resolution; getConfigValue then finds the element named after the
 * environment, takes its first child with the requested tag, and substitutes the domain from
 * getDomainStr. getDomainStr caches the domain once a fetch returns a value other than the
 * default, so a failed fetch is repeated on the next call. The fetch walks a URL list chosen by
 * environment on a worker thread, and the caller waits on it for a bounded time. Init must run
 * before getConfigValue, which returns "" while no activity is stored.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingManager {
    /**
     * Volatile so that the unlocked null check in GetInstance sees a fully constructed instance.
     */
    private static volatile SettingManager s_instance = null;
    /**
     * Set only by Init; while it is null, getChannelSwitchUrls picks the non-production list and
     * getConfigValue returns "".
     */
    private static AppActivity s_instanceApp = null;
    private static final String TAG = "SettingMgr";
    private static final int MAX_WAIT_SECOND = 10;
    private static final String SETTING_CONFIG_NAME = "Setting_PH.xml";
    private static final String REPLACE_DOMAIN_TOKEN = "{REPLACE_DOMAIN}";
    private static final String DEFAULT_DOMAIN = "defaultsite";

    /**
     * Throws when an instance already exists, so only the first call to GetInstance can construct
     * one.
     */
    private SettingManager() {
        if (s_instance != null) {
            throw new RuntimeException("請使用 GetInstance() 方法獲取 SettingManager 的實例");
        }
    }

    /**
     * Tried in order, and the first URL that yields a non-empty domain wins.
     */
    private static final java.util.List<String> PRODUCTION_CHANNEL_SWITCH_URLS = new java.util.ArrayList<String>() {{
        add("https://ps-patch.primary.example/Game/PSMD/VersionControl/channelSwitch.txt");
        add("https://ps-patch.backup.example/Game/PSMD/VersionControl/channelSwitch.txt");
        add("https://203.0.113.10/Game/PSMD/VersionControl/channelSwitch.txt");
    }};

    private static final java.util.List<String> NON_PRODUCTION_CHANNEL_SWITCH_URLS = new java.util.ArrayList<String>() {{
        add("https://test-ps-patch.primary.example/Game/PSMD/VersionControl/channelSwitch.txt");
        add("https://test-ps-patch.backup.example/Game/PSMD/VersionControl/channelSwitch.txt");
    }};

    /**
     * With 0, the inner loop in fetchDomainConfigFromServer runs once per URL, so the 500 ms retry
     * sleep is never reached.
     */
    private static final int MAX_RETRIES_PER_URL = 0;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 3000;
    /**
     * Holds DEFAULT_DOMAIN until a fetch returns a different non-empty value; it is written only
     * under the class lock.
     */
    private static String cachedDomain = DEFAULT_DOMAIN;
    /**
     * Volatile so the unlocked first check in getDomainStr sees a value published inside the lock.
     */
    private static volatile boolean hasInitializedDomain = false;

    private static java.util.List<String> getChannelSwitchUrls() {
        // A null or any other environment string selects the test list, because
        // "production".equals returns false for it.
        if (s_instanceApp != null && "production".equals(AppActivity.getProcessEnvironment())) {
            Log.i(TAG, "[Domain] 使用生產環境URL列表");
            return PRODUCTION_CHANNEL_SWITCH_URLS;
        } else {
            Log.i(TAG, "[Domain] 使用非生產環境URL列表");
            return NON_PRODUCTION_CHANNEL_SWITCH_URLS;
        }
    }

    /**
     * Set-once cache with double-checked locking, but the flag becomes true only on success. Every
     * call made after a failure runs the full network walk again and blocks for up to about 10 s
     * while holding the class lock.
     */
    private static String getDomainStr() {
        if (!hasInitializedDomain) {
            synchronized (SettingManager.class) {
                if (!hasInitializedDomain) {
                    Log.i(TAG, "[Domain] 開始初始化域名...");
                    long domainStartTime = System.currentTimeMillis();
                    String serverDomain = fetchDomainConfigFromServer();
                    Log.i(TAG, "[Domain] 域名取得: " + serverDomain);
                    // A server answer equal to DEFAULT_DOMAIN counts as a failure, so it neither
                    // sets the cache nor stops later attempts.
                    if (serverDomain != null && !serverDomain.isEmpty() && !DEFAULT_DOMAIN.equals(serverDomain)) {
                        cachedDomain = serverDomain;
                        hasInitializedDomain = true;
                        long domainTime = System.currentTimeMillis() - domainStartTime;
                        Log.d(TAG, "[Domain] 域名初始化完成: " + cachedDomain + "，耗時: " + domainTime + "ms");
                    } else {
                        Log.e(TAG, "[Domain] 域名初始化失敗!");
                    }
                }
            }
        }
        Log.d(TAG, "[Domain] 域名回傳: " + cachedDomain);
        return cachedDomain;
    }

    private static String fetchDomainConfigFromServer() {
        // One-element arrays let the anonymous Runnable write results that this method reads after
        // the join.
        final String[] resultDomain = {DEFAULT_DOMAIN};
        final int[] successUrlIndex = {-1};
        final String[] successUrl = {null};

        // Walk the URL list on a worker thread; the caller waits at most MAX_WAIT_SECOND seconds
        Thread domainFetchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                java.util.List<String> urls = getChannelSwitchUrls();
                for (int urlIndex = 0; urlIndex < urls.size(); urlIndex++) {
                    String currentUrl = urls.get(urlIndex);
                    int urlNumber = urlIndex + 1;
                    Log.i(TAG, "[Domain] 嘗試使用 URL #" + urlNumber + ": " + currentUrl);
                    for (int retry = 0; retry <= MAX_RETRIES_PER_URL; retry++) {
                        if (retry > 0) {
                            Log.i(TAG, "[Domain] URL #" + urlNumber + " 第 " + retry + " 次重試");
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                        String domain = tryFetchFromUrl(currentUrl, retry);
                        if (domain != null && !domain.isEmpty()) {
                            resultDomain[0] = domain;
                            successUrlIndex[0] = urlIndex;
                            successUrl[0] = currentUrl;
                            Log.i(TAG, "[Domain] 成功從 URL #" + urlNumber + " 獲取域名: " + domain);
                            Log.i(TAG, "[Domain] 成功的URL: " + currentUrl);
                            // Returning ends run() right away, so the remaining URLs are skipped.
                            return;
                        }
                    }
                    Log.w(TAG, "[Domain] URL #" + urlNumber + " 嘗試失敗，將嘗試下一個URL");
                }
                Log.e(TAG, "[Domain] 所有URL嘗試均失敗，使用默認域名: " + DEFAULT_DOMAIN);
            }
        });

        domainFetchThread.start();
        try {
            // Each attempt allows 3000 ms to connect plus 3000 ms per read, so three production
            // URLs can outlast this 10000 ms wait. The arrays are then read with whatever they
            // hold at that moment, usually the default.
            domainFetchThread.join(10000);
            if (domainFetchThread.isAlive()) {
                domainFetchThread.interrupt();
                Log.w(TAG, "[Domain] 獲取域名請求超時");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "[Domain] 等待域名獲取過程被中斷", e);
            Thread.currentThread().interrupt();
        }

        // A result equal to the default is reported as a failure even when a server actually
        // returned it.
        if (!DEFAULT_DOMAIN.equals(resultDomain[0])) {
            if (successUrlIndex[0] >= 0) {
                Log.i(TAG, "[Domain] 域名獲取成功 - 來源URL索引: #" + (successUrlIndex[0] + 1) +
                        ", URL: " + successUrl[0] + ", 域名: " + resultDomain[0]);
            } else {
                Log.i(TAG, "[Domain] 域名獲取成功 - 使用域名: " + resultDomain[0] + "，但未記錄成功的URL");
            }
        } else {
            Log.i(TAG, "[Domain] 域名獲取失敗或是與預設相同，使用默認域名: " + resultDomain[0]);
        }
        return resultDomain[0];
    }

    /**
     * Returns the string under the "settingXml_domain_PH" key of the JSON body. It returns null on
     * a non-200 status, a connection or parse error, or a missing key, because getString throws
     * and the catch below maps that to null.
     */
    private static String tryFetchFromUrl(String url, int retryCount) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            java.net.URL channelSwitchUrl = new java.net.URL(url);
            conn = (HttpURLConnection) channelSwitchUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "[Domain] HTTP 請求失敗，URL: " + url + "，狀態碼: " + statusCode);
                return null;
            }
            // Lines are joined with no separator. JSON parsing ignores whitespace between tokens,
            // so this has no effect on a normal object.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            JSONObject jsonResponse = new JSONObject(json.toString());
            String envKey = "settingXml_domain_PH";
            if (s_instanceApp != null) {
                // The app name is queried but does not affect the chosen key
                AppActivity.GetAPPName();
            }
            String domain = jsonResponse.getString(envKey);
            return domain;
        } catch (Exception e) {
            Log.e(TAG, "[Domain] 獲取域名配置時出錯，URL: " + url + ", 錯誤: " + e.getMessage(), e);
            return null;
        } finally {
            // Runs on every path, including the early return on a bad status, and closes the
            // reader before disconnecting.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "[Domain] 關閉 reader 時出錯", e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Implemented in native code; the Java shown here never calls it.
     */
    public static native String GetDomainStr();

    public static SettingManager GetInstance() {
        if (s_instance == null) {
            synchronized (SettingManager.class) {
                if (s_instance == null) {
                    s_instance = new SettingManager();
                }
            }
        }
        return s_instance;
    }

    /**
     * Blocks the calling thread until domain resolution finishes or times out. A null context
     * throws before any state changes.
     */
    public void Init(AppActivity context) {
        if (context != null) {
            s_instanceApp = context;
        } else {
            throw new IllegalArgumentException("Context不能為空");
        }
        getDomainStr();
    }

    /**
     * Returns "" when tagName is null, when Init has not run, when no match exists, or on error.
     * For example, a value "{REPLACE_DOMAIN}/api" becomes "defaultsite/api" if no domain has been
     * fetched.
     */
    public static String getConfigValue(String tagName) {
        String value = "";
        if (tagName == null || s_instanceApp == null) {
            Log.e(TAG, "getConfigValue: 無效的參數");
            return value;
        }
        InputStream inputStream = null;
        try {
            String configFileName = "InannaLua/" + SETTING_CONFIG_NAME;
            Log.i(TAG, "configFileName : " + configFileName);
            Log.i(TAG, "tagName : " + tagName);
            inputStream = s_instanceApp.getAssets().open(configFileName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder fileXml = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Escape bare ampersands so the file parses as XML
                String fixedLine = line.replaceAll("&(?!amp;|lt;|gt;|quot;|apos;)", "&amp;");
                fileXml.append(fixedLine).append("\n");
            }
            // Closing here covers the success path; the finally block closes the stream again if
            // an exception occurs first.
            bufferedReader.close();
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(fileXml.toString().getBytes(StandardCharsets.UTF_8));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlStream);
            doc.getDocumentElement().normalize();
            String environment = AppActivity.getProcessEnvironment();
            // Both lookups search every depth and take the first match in document order, so a tag
            // nested deeper can still be found.
            NodeList environmentNodes = doc.getElementsByTagName(environment);
            if (environmentNodes.getLength() > 0) {
                Element environmentNode = (Element) environmentNodes.item(0);
                NodeList valueNodes = environmentNode.getElementsByTagName(tagName);
                if (valueNodes.getLength() > 0) {
                    Node valueNode = valueNodes.item(0);
                    value = valueNode.getTextContent();
                }
            }

            // Only a non-empty value triggers getDomainStr, which can block on the network if the
            // domain is not yet cached.
            if (value.isEmpty()) {
                Log.d(TAG, "getConfigValue: 未找到對應的環境或標籤名稱. 環境=" + environment + " 標籤=" + tagName);
            } else {
                value = value.replace(REPLACE_DOMAIN_TOKEN, getDomainStr());
            }
        } catch (Exception e) {
            // Errors are logged only, and the method returns value as it stood when the exception
            // occurred, usually "".
            Log.e(TAG, "讀取或解密配置文件時發生錯誤: " + SETTING_CONFIG_NAME, e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "關閉輸入流時發生錯誤", e);
                }
            }
        }
        return value;
    }

}
