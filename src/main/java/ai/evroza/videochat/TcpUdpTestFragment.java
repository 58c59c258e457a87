/*
 * Provides a test screen where an ip and port can be entered for each of three server kinds, tcp,
 * udp and proxy, and then applied, reset, saved to a stored list or picked from that list. Apply
 * and reset turn the inputs into a small JSON string keyed by the kind and send it to a remote
 * connection service through hasContact on a worker thread, and a toast reports the outcome. Saved
 * lists live in the global ServerIndex under the keys "tcp", "udp" and "proxy", and each entry is
 * one "ip:port" string. Remote calls and list reads and writes run through ThreadHelper.execute,
 * and widget updates come back through postToMain behind an isActivityGone check. When the view is
 * created, the tcp fields are prefilled from a JSON string read from the same service.
 */
package ai.evroza.videochat;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.dalveno.cmp.YCTitleBar;
import com.dalveno.library.configurations.ServerConfig;
import com.dalveno.library.entry.IndexEntry;
import com.dalveno.ui.DalvenoContainerActivity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for all twelve buttons, three kinds times test, reset,
 * list and add, and onClick tells them apart by reference.
 */
public class TcpUdpTestFragment extends BaseContainerFragment implements
        View.OnClickListener {

    /**
     * All views are bound in onCreateView and stay null until it has run, so every click handler
     * and posted runnable below depends on that having happened first.
     */
    private EditText tcpIpInput;
    private EditText tcpPortInput;
    private Button tcpTestButton;
    private Button tcpResetButton;
    private Button proxyTestButton;
    private Button proxyResetButton;
    private Button tcpListButton;
    private Button udpListButton;
    private Button proxyListButton;
    private Button tcpAddButton;
    private Button udpAddButton;
    private Button proxyAddButton;
    private EditText udpIpInput;
    private EditText udpPortInput;
    private Button udpTestButton;
    private Button udpResetButton;
    private EditText proxyIpInput;
    private EditText proxyPortInput;

    /**
     * Titles the page and makes the navigation icon call presentDefault when tapped.
     */
    @Override
    protected void attachPage(DalvenoContainerActivity paramActivity,
            AppBarLayout paramAppBarLayout, YCTitleBar titleBar) {
        titleBar.setTitle("TCP & UDP Test");
        titleBar.setNavigationIcon(R.drawable.ah1);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentDefault();
            }
        });
    }

    /**
     * Inflates and binds the views, registers the click listener, then starts two pieces of
     * asynchronous work: a delayed keyboard popup and the tcp prefill. It returns the root view
     * before either of them finishes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fl, container, false);
        tcpIpInput = (EditText) rootView.findViewById(R.id.ao0);
        tcpPortInput = (EditText) rootView.findViewById(R.id.ao1);
        tcpTestButton = (Button) rootView.findViewById(R.id.anx);
        tcpResetButton = (Button) rootView.findViewById(R.id.anz);
        udpIpInput = (EditText) rootView.findViewById(R.id.ao6);
        udpPortInput = (EditText) rootView.findViewById(R.id.ao7);
        udpTestButton = (Button) rootView.findViewById(R.id.ao3);
        udpResetButton = (Button) rootView.findViewById(R.id.ao5);
        proxyIpInput = (EditText) rootView.findViewById(R.id.anu);
        proxyPortInput = (EditText) rootView.findViewById(R.id.anv);
        proxyTestButton = (Button) rootView.findViewById(R.id.anr);
        proxyResetButton = (Button) rootView.findViewById(R.id.ant);
        tcpListButton = (Button) rootView.findViewById(R.id.any);
        udpListButton = (Button) rootView.findViewById(R.id.ao4);
        proxyListButton = (Button) rootView.findViewById(R.id.ans);

        tcpAddButton = (Button) rootView.findViewById(R.id.ao2);
        udpAddButton = (Button) rootView.findViewById(R.id.ao8);
        proxyAddButton = (Button) rootView.findViewById(R.id.anw);

        // Every button shares this listener, so a new button must also be added to the reference
        // chain in onClick, or its clicks do nothing.
        tcpTestButton.setOnClickListener(this);
        udpTestButton.setOnClickListener(this);
        proxyTestButton.setOnClickListener(this);

        tcpResetButton.setOnClickListener(this);
        udpResetButton.setOnClickListener(this);
        proxyResetButton.setOnClickListener(this);

        tcpListButton.setOnClickListener(this);
        udpListButton.setOnClickListener(this);
        proxyListButton.setOnClickListener(this);

        tcpAddButton.setOnClickListener(this);
        udpAddButton.setOnClickListener(this);
        proxyAddButton.setOnClickListener(this);

        // Waits 200 ms before focusing the tcp ip field with the keyboard; the isActivityGone
        // check skips this if the host went away during the delay.
        ThreadHelper.executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                KeyboardUtils.showKeyboard(tcpIpInput);
            }
        }, 200);

        // 获取连接选择服务器配置
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // The binder lookup and remote call run on a worker thread; if no service is
                // found, the prefill is skipped with no message.
                RemoteConnectionService service = RemoteConnectionService.Stub
                        .asInterface(
                                BinderLookup.getBinder("dalveno.connection"));
                if (service != null) {
                    try {
                        final String config = service.getLastError();

                        // Text fields may only be changed on the main thread, so the parsing and
                        // setText are posted there; a string that is not valid JSON ends in the
                        // JSONException catch and leaves the fields as they were.
                        ThreadHelper.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityGone()) {
                                    return;
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            config).optJSONObject("tcp");
                                    // optJSONObject gives null when there is no "tcp" key, and in
                                    // that case nothing is filled; a missing ip or port inside it
                                    // becomes an empty string through optString.
                                    if (jsonObject != null) {
                                        tcpIpInput.setText(jsonObject
                                                .optString("ip"));
                                        tcpPortInput.setText(jsonObject
                                                .optString("port"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Compares the clicked view against the stored buttons by identity; a view that matches none
     * of them falls through with no action.
     */
    @Override
    public void onClick(View v) {
        if (v == tcpTestButton) {
            applyTcp();
        } else if (v == tcpResetButton) {
            resetTcp();
        } else if (udpTestButton == v) {
            applyUdp();
        } else if (udpResetButton == v) {
            resetUdp();
        } else if (v == proxyTestButton) {
            applyProxy();
        } else if (v == proxyResetButton) {
            resetProxy();
        } else if (v == tcpAddButton) {
            addTcp();
        } else if (v == udpAddButton) {
            addUdp();
        } else if (v == proxyAddButton) {
            addProxy();
        } else if (v == tcpListButton) {
            showServerList("tcp");
        } else if (v == udpListButton) {
            showServerList("udp");
        } else if (v == proxyListButton) {
            showServerList("proxy");
        }
    }

    /**
     * Shows the stored "ip:port" entries for one kind, where key is "tcp", "udp" or "proxy". The
     * list is read on a worker thread and shown in a ListDialog on the main thread. A tap copies
     * the entry into that kind's fields, and a long press asks for confirmation and then removes
     * it from storage.
     */
    void showServerList(final String key) {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ServerIndex globalConfig = ServiceLocator
                        .getGlobalConfig();
                // No global config means there is nothing to show, and the method returns without
                // a toast.
                if (globalConfig == null) {
                    return;
                }
                final IndexEntry proxyList = globalConfig
                        .getTcpTestServers(key);
                // A missing entry and an empty tag set both end here with a toast that names the
                // key.
                if (proxyList == null || proxyList.tags.isEmpty()) {
                    ToastUtils.showToast("server list is empty : " + key,
                            1);
                    return;
                }

                // Copies the tags into a local list that the dialog and both item listeners index
                // by position; the delete path later refills this same list so positions keep
                // matching what the dialog shows.
                final List<String> list = new ArrayList<>();
                for (String text : proxyList.tags) {
                    list.add(text);
                }

                ThreadHelper.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isActivityGone()) {
                            return;
                        }
                        // Beyond isActivityGone, a null or finishing host activity cannot show a
                        // dialog, so the list is dropped in that case.
                        final Activity parentActivity = getHostActivity();
                        if (parentActivity == null
                                || parentActivity.isFinishing()) {
                            return;
                        }

                        final ListDialog dialog = new ListDialog(
                                parentActivity);
                        dialog.setTitleText("点击自动填入，长按删除");
                        dialog.setItems(list);
                        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent, View view,
                                    int position, long id) {
                                InetSocketAddress inetAddress = ServerConfig
                                        .resolveSocketAddress(list.get(position));
                                if (inetAddress != null) {
                                    String ip = inetAddress.getAddress()
                                            .getHostAddress();
                                    int port = inetAddress.getPort();
                                    // Only the fields of the kind the dialog was opened for are
                                    // filled, and a key other than the three known ones fills
                                    // nothing.
                                    if ("tcp".equals(key)) {
                                        tcpIpInput.setText(ip);
                                        tcpPortInput.setText(port + "");
                                    } else if ("udp".equals(key)) {
                                        udpIpInput.setText(ip);
                                        udpPortInput.setText(port + "");
                                    } else if ("proxy".equals(key)) {
                                        proxyIpInput.setText(ip);
                                        proxyPortInput.setText(port + "");
                                    }
                                }

                            }
                        });

                        dialog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                                // The selected string is captured now, so the confirmed delete
                                // removes this exact entry even if the list changes while the
                                // confirm dialog is open.
                                final String selected = list.get(position);
                                ConfirmDialog confirmDialog = new ConfirmDialog(parentActivity);
                                confirmDialog.setTitle("Delete");
                                confirmDialog.setMessage(selected);
                                // The delete itself runs on a worker thread because it reads and
                                // writes the global config; the negative button has no listener
                                // attached and performs no deletion.
                                confirmDialog.setPositiveButton(R.string.kt, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        ThreadHelper.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Re-reads the stored entry instead of using the
                                                // dialog's copy, removes the selected string from
                                                // its tags and writes the entry back under the same
                                                // key.
                                                final ServerIndex serverIndex = ServiceLocator
                                                        .getGlobalConfig();
                                                if (serverIndex == null) {
                                                    return;
                                                }
                                                final IndexEntry proxyList = serverIndex
                                                        .getTcpTestServers(key);
                                                proxyList.tags.remove(selected);
                                                serverIndex.setTcpTestServers(key, proxyList);
                                                // Takes a snapshot of the remaining tags on the
                                                // worker thread; the main thread then refills both
                                                // the shared list and the dialog from it, so later
                                                // taps and long presses index the new contents.
                                                final List<String> tmpList = new ArrayList<>(proxyList.tags);
                                                ThreadHelper.postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        list.clear();
                                                        list.addAll(tmpList);
                                                        dialog.setItems(tmpList);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                                confirmDialog.setNegativeButton(R.string.bb, null);
                                confirmDialog.show();
                                // Returning true consumes the long press, so it is not also
                                // handled as a normal tap.
                                return true;
                            }
                        });
                        dialog.show();
                    }
                });
            }
        });
    }

    /**
     * Clears the proxy fields and sends {"proxy":{"apply":false}} to the service, and it does this
     * whatever the fields held before.
     */
    void resetProxy() {
        proxyIpInput.setText("");
        proxyPortInput.setText("");
        applyServerConfig(buildResetConfig("proxy"));
    }

    /**
     * Sends {"proxy":{"apply":true,"server":"ip:port"}} built from the fields; on bad input
     * buildServerConfig has already shown a toast and returns null, and applyServerConfig then
     * adds its own error toast.
     */
    void applyProxy() {
        applyServerConfig(buildServerConfig("proxy", true, proxyIpInput.getText()
                .toString(),
                proxyPortInput.getText().toString()));
    }

    /**
     * Saves the entered proxy address to the stored list. The address is accepted only if it
     * resolves and neither field is empty, and any failed check shows the same toast and returns
     * before anything is stored.
     */
    void addProxy() {
        final String ip = proxyIpInput.getText().toString();
        final String port = proxyPortInput.getText().toString();
        try {
            //校验IP，PORT
            final InetSocketAddress inetSocketAddress = ServerConfig
                    .resolveSocketAddress(ip + ":" + port);
            if (inetSocketAddress == null) {
                ToastUtils.showToast("Wrong ip or port.[ip = "
                        + ip + " ,port = " + port + " ]", 1);
                return;
            }
        } catch (Throwable e) {
            // Any exception from resolving the address is treated like a failed resolve: a toast
            // is shown and nothing is saved.
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return;
        }

        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return;
        }

        // The storage update runs on a worker thread, and no toast confirms success; the saved
        // entry appears the next time the list dialog is opened.
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ServerIndex serverIndex = ServiceLocator
                        .getGlobalConfig();
                if (serverIndex == null) {
                    return;
                }

                IndexEntry indexEntry = serverIndex
                        .getTcpTestServers("proxy");
                // With nothing stored for the key yet, a fresh entry is created so the first add
                // still works; the entry is then written back under the key.
                if (indexEntry == null) {
                    indexEntry = new IndexEntry();
                }
                // The stored form is the same "ip:port" string that the list dialog later resolves
                // and splits back into the fields.
                indexEntry.tags.add(ip + ":" + port);
                serverIndex.setTcpTestServers("proxy", indexEntry);

            }
        });
    }

    /**
     * Clears the udp fields and sends {"udp":{"apply":false}}.
     */
    void resetUdp() {
        udpIpInput.setText("");
        udpPortInput.setText("");
        applyServerConfig(buildResetConfig("udp"));
    }

    /**
     * Same flow as applyProxy, but under the "udp" key.
     */
    void applyUdp() {
        applyServerConfig(buildServerConfig("udp", true, udpIpInput.getText()
                .toString(), udpPortInput.getText().toString()));

    }

    /**
     * Same checks and storage steps as addProxy, but the entry is saved under the "udp" key.
     */
    void addUdp() {
        final String ip = udpIpInput.getText().toString();
        final String port = udpPortInput.getText().toString();
        try {
            //校验IP，PORT
            final InetSocketAddress inetSocketAddress = ServerConfig
                    .resolveSocketAddress(ip + ":" + port);
            if (inetSocketAddress == null) {
                ToastUtils.showToast("Wrong ip or port.[ip = "
                        + ip + " ,port = " + port + " ]", 1);
                return;
            }
        } catch (Throwable e) {
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return;
        }

        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return;
        }

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ServerIndex serverIndex = ServiceLocator
                        .getGlobalConfig();
                if (serverIndex == null) {
                    return;
                }

                IndexEntry indexEntry = serverIndex.getTcpTestServers("udp");
                if (indexEntry == null) {
                    indexEntry = new IndexEntry();
                }
                indexEntry.tags.add(ip + ":" + port);
                serverIndex.setTcpTestServers("udp", indexEntry);

            }
        });
    }

    void applyTcp() {
        applyServerConfig(buildServerConfig("tcp", true, tcpIpInput.getText()
                .toString(), tcpPortInput.getText().toString()));
    }

    /**
     * Clears the tcp fields and sends {"tcp":{"apply":false}}.
     */
    void resetTcp() {
        tcpIpInput.setText("");
        tcpPortInput.setText("");
        applyServerConfig(buildResetConfig("tcp"));
    }

    /**
     * Same checks and storage steps as addProxy, but the entry is saved under the "tcp" key.
     */
    void addTcp() {
        final String ip = tcpIpInput.getText().toString();
        final String port = tcpPortInput.getText().toString();

        try {
            //校验IP，PORT
            final InetSocketAddress inetSocketAddress = ServerConfig
                    .resolveSocketAddress(ip + ":" + port);
            if (inetSocketAddress == null) {
                ToastUtils.showToast("Wrong ip or port.[ip = "
                        + ip + " ,port = " + port + " ]", 1);
                return;
            }
        } catch (Throwable e) {
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return;
        }

        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return;
        }

        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                final ServerIndex serverIndex = ServiceLocator
                        .getGlobalConfig();
                if (serverIndex == null) {
                    return;
                }

                IndexEntry indexEntry = serverIndex.getTcpTestServers("tcp");
                if (indexEntry == null) {
                    indexEntry = new IndexEntry();
                }
                indexEntry.tags.add(ip + ":" + port);
                serverIndex.setTcpTestServers("tcp", indexEntry);

            }
        });
    }


    /**
     * Builds the message that turns a kind off, e.g. "udp" gives {"udp":{"apply":false}}; if
     * building fails it returns null, which applyServerConfig reports with an error toast.
     */
    String buildResetConfig(String type) {
        try {
            JSONObject serverConfig = new JSONObject();
            JSONObject tcpConfig = new JSONObject();
            tcpConfig.put("apply", false);
            serverConfig.put(type, tcpConfig);
            return serverConfig.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Builds {type:{"apply":apply,"server":"ip:port"}} after checking the input. A failed resolve,
     * an empty field or any exception each shows the "Wrong ip or port" toast and returns null, so
     * callers only get a non-null string for input that passed every check.
     */
    String buildServerConfig(String type, boolean apply, String ip, String port) {
        try {
            //校验IP，PORT
            final InetSocketAddress inetSocketAddress = ServerConfig
                    .resolveSocketAddress(ip + ":" + port);
            if (inetSocketAddress == null) {
                ToastUtils.showToast("Wrong ip or port.[ip = "
                        + ip + " ,port = " + port + " ]", 1);
                return null;
            }

            JSONObject serverConfig = new JSONObject();
            JSONObject tcpConfig = new JSONObject();

            tcpConfig.put("apply", apply);

            //校验IP，PORT
            if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
                ToastUtils.showToast("Wrong ip or port.[ip = "
                        + ip + " ,port = " + port + " ]", 1);
                return null;
            }

            // The server goes into the message as one "ip:port" string, the same form the add
            // methods store.
            tcpConfig.put("server", ip + ":" + port);

            serverConfig.put(type, tcpConfig);
            return serverConfig.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            ToastUtils.showToast("Wrong ip or port.[ip = "
                    + ip + " ,port = " + port + " ]", 1);
            return null;
        }

    }

    /**
     * Empty or null config, the result of a failed build, stops here with a toast. Otherwise a
     * worker thread looks up the connection service and calls hasContact with the JSON: true gives
     * a success toast, and false or an exception gives a failed toast. When no service is found,
     * no toast is shown at all.
     */
    void applyServerConfig(final String config) {
        if (TextUtils.isEmpty(config)) {
            ToastUtils.showToast("Apply server config error : " + config,
                    1);
            return;
        }
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                RemoteConnectionService service = RemoteConnectionService.Stub
                        .asInterface(
                                BinderLookup.getBinder("dalveno.connection"));
                if (service != null) {
                    try {
                        if(service.hasContact(config)){
                            ToastUtils.showToast("Apply success : " + config,
                                    1);
                            return;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    ToastUtils.showToast("Apply failed : " + config,
                            1);
                }
            }
        });
    }

    /**
     * Returns the fixed tag string for this page.
     */
    @Override
    public String getPageTag() {
        return "testTcpUdpPush";
    }
}
