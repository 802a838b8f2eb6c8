/*
 * Lets the user edit one ticket's nickname, phone, remark and chosen projects, then sends the
 * changes to the server. onInitData loads the ticket and fills the form, builds one selectable
 * item per offered project, and only then wires the confirm button. The selectedProject set is
 * shared between the item click handlers and the confirm handler: it starts with the projects the
 * ticket already has, changes with each tap, and is joined into the value that is sent.
 */
package cn.drabevex.queue.ui.receive;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.drabevex.easyandroid.EasyFragment;
import cn.drabevex.easyandroid.bind.ViewFindUtils;
import cn.drabevex.easyandroid.dialog.LoadingDialogFragment;
import cn.drabevex.easyandroid.eventbus.bean.EasyBaseEvent;
import cn.drabevex.easyandroid.eventbus.bean.EasyObjectEvent;
import cn.drabevex.easyandroid.util.BundleUtils;
import cn.drabevex.easyandroid.util.LogUtils;
import cn.drabevex.easyandroid.util.ToastUtils;
import cn.drabevex.easyandroid.view.flowlayout.FlowLayout;
import cn.drabevex.easyandroid.view.titlebar.TitleBar;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.StoreUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashSet;

public class ReceiveEditFragment extends EasyFragment {
    protected TitleBar mTitleBar;
    protected String receiveId;
    /**
     * Set when the detail request succeeds; the form and the confirm button are prepared only
     * after that.
     */
    protected Receive receive;
    /**
     * Holds the project names currently marked, without duplicates; a HashSet keeps no insertion
     * order, so the joined string need not follow the display order.
     */
    protected HashSet<String> selectedProject = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.receive_edit_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        receiveId = BundleUtils.getExtra(this.getArguments(), "receiveId", "");

        mTitleBar = ViewFindUtils.findView(view, R.id.titlebar);
        mTitleBar.setTitle(R.string.receive_edit_title);
        mTitleBar.setLeftAction(new TitleBar.BackAction(activity));
    }

    @Override
    public void onInitData() {
        super.onInitData();

        // Unlike the detail screen there is no loading dialog here, and the form layout is made
        // visible only on success.
        ReceiveHttpClient.receiveDetail(activity, receiveId, 0).observeToEasyObject(Receive.class).subscribe(new Consumer<EasyObjectEvent<Receive>>() {
            @Override
            public void accept(EasyObjectEvent<Receive> receiveEasyObjectEvent) throws Throwable {
                if(receiveEasyObjectEvent.code == 0) {
                    receive = receiveEasyObjectEvent.data;
                    mTitleBar.setTitle(activity.getString(R.string.receive_edit_title) + "(" + receive.getQueuingNumber() + ")");
                    ViewFindUtils.setVisible(view, R.id.receive_edit_layout, true);
                    // The nickname and phone rows appear only when the ticket's flag equals "1";
                    // any other value, including null, hides them.
                    ViewFindUtils.setVisible(view, R.id.receive_edit_queuing_nick_name_layout, TextUtils.equals(receive.getUseNickName(), "1"));
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_nick_name_title, StoreUtils.getQueueSceneString(activity, "queue_scene_nickname") + "：");
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_nick_name, receive.getQueuingNickName());
                    ViewFindUtils.setVisible(view, R.id.receive_edit_queuing_phone_layout, TextUtils.equals(receive.getUsePhone(), "1"));
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_phone_title, activity.getString(R.string.receive_dialog_phone) + "：");
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_phone, receive.getQueuingPhone());
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_remark_title, activity.getString(R.string.receive_dialog_remark)  + "：");
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_remark, receive.getQueuingRemark());
                    ViewFindUtils.setVisible(view, R.id.receive_edit_queuing_project_layout, !TextUtils.isEmpty(receive.getQueueProject()));
                    ViewFindUtils.setText(view, R.id.receive_edit_queuing_project_title, activity.getString(R.string.receive_dialog_queue_project) + "：");

                    FlowLayout flowLayout = ViewFindUtils.findView(view, R.id.receive_edit_queuing_project_flowlayout);
                    // Offered projects and the ticket's current projects are both stored as
                    // strings joined with ";", and splitting them gives the item lists below.
                    String[] queuingProject = receive.getQueueProject().split(";");
                    String[] selectedProjectString = receive.getQueuingProject().split(";");
                    for (String projectItem:queuingProject) {
                        View projectView = LayoutInflater.from(getContext()).inflate(R.layout.queue_project_setting_item, null);
                        ViewFindUtils.setText(projectView, R.id.queue_project_setting_item_text, projectItem);
                        // The project name is stored as a tag so the shared click handler can tell
                        // which item was tapped without reading the displayed text.
                        ViewFindUtils.setTag(projectView, R.id.queue_project_setting_item_text, projectItem);
                        ViewFindUtils.setOnClickListener(projectView, R.id.queue_project_setting_item_text, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The view's selected flag is the source of truth: it is toggled
                                // first and the set is then brought in line with the new value.
                                v.setSelected(!v.isSelected());
                                if(v.isSelected()) {
                                    selectedProject.add(v.getTag().toString());
                                } else {
                                    selectedProject.remove(v.getTag().toString());
                                }
                            }
                        });
                        boolean selected = false;
                        // An item starts selected only if its name matches one of the ticket's
                        // current projects exactly. With offered "A;B;C" and current "B", only B
                        // starts selected and is put into the set.
                        for (String selectedItem:selectedProjectString) {
                            if(TextUtils.equals(selectedItem, projectItem)) {
                                selectedProject.add(selectedItem);
                                selected = true;
                            }
                        }
                        ViewFindUtils.setSelected(projectView, R.id.queue_project_setting_item_text, selected);
                        flowLayout.addView(projectView);
                    }
                    // Wired inside the success branch, so the confirm button does nothing if
                    // loading failed.
                    ViewFindUtils.setOnClickListener(view, R.id.receive_edit_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The set is joined with ";" and the trailing separator is removed:
                            // {A, B} gives "A;B;" and then "A;B" (in set order), while an empty
                            // set gives "".
                            String queuingProject = "";
                            for (String item:selectedProject) {
                                queuingProject += item + ";";
                            }
                            if(queuingProject.endsWith(";")) {
                                queuingProject = queuingProject.substring(0, queuingProject.length() - 1);
                            }
                            // Hidden rows are still read, so their loaded values are sent back
                            // unchanged.
                            String queuingNickName = ViewFindUtils.getText(view, R.id.receive_edit_queuing_nick_name).toString();
                            String queuingPhone = ViewFindUtils.getText(view, R.id.receive_edit_queuing_phone).toString();
                            String queuingRemark = ViewFindUtils.getText(view, R.id.receive_edit_queuing_remark).toString();

                            LoadingDialogFragment.newInstance().text(cn.drabevex.android.R.string.tips_waiting).show(activity);
                            ReceiveHttpClient.receiveEdit(activity, receiveId, queuingProject, queuingNickName, queuingPhone, queuingRemark).observeToEasyBase().subscribe(new Consumer<EasyBaseEvent>() {
                                @Override
                                public void accept(EasyBaseEvent easyBaseEvent) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    ToastUtils.show(activity, easyBaseEvent.message);
                                    // Only code 0 closes the screen; any other code keeps the form
                                    // open with its edits, after the message has been shown and
                                    // logged.
                                    if(easyBaseEvent.code == 0) {
                                        activity.onBackClick();
                                    } else {
                                        LogUtils.e(easyBaseEvent.message);
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Throwable {
                                    LoadingDialogFragment.dismissCurrent(activity);
                                    ToastUtils.show(activity, throwable.getMessage());
                                }
                            });
                        }
                    });
                } else {
                    // A failed load leaves the form hidden and shows only the server's message,
                    // and the screen stays open.
                    ToastUtils.show(activity, receiveEasyObjectEvent.message);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                ToastUtils.show(activity, throwable.getMessage());
            }
        });
    }
}
