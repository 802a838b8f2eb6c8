/*
 * Tests the store employee screens against the test server, checking the server's employee records
 * after each action. An owner sees an added employee's name, role and id, and is offered every
 * role up to their own when changing it. The owner can also remove the employee after
 * confirmation, which empties the list and shows its add button. A manager, set up through workIn,
 * is offered roles only up to Manager. The add screen finds a user by id and adds them only once a
 * phone is entered. The apply screen lets a signed-in user find a store by name and apply with a
 * phone.
 */
package cn.drabevex.queue.ui.store.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.drabevex.android.user.UserBaseUtils;
import cn.drabevex.queue.AppTestCase;
import cn.drabevex.queue.R;
import cn.drabevex.queue.ui.store.Store;
import queueserver.Db;

/** The employee list, role change, removal, adding and applying. */
public class StoreEmployeeTest extends AppTestCase {

    /**
     * Fails the test unless exactly one employee record exists, then returns that record.
     */
    private Db.Employee onlyEmployee() {
        assertEquals(1, server.db.employees.size());
        return server.db.employees.values().iterator().next();
    }

    private static int rows(FragmentActivity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    /**
     * Reads the text of every item row in the shown dialog in order, including the trailing Cancel
     * entry.
     */
    private static List<String> items(View dialog) {
        ViewGroup layout = dialog.findViewById(cn.drabevex.android.R.id.easy_dialog_items);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) texts.add(((TextView) layout.getChildAt(i)).getText().toString());
        return texts;
    }

    /** The signed-in user works in the store with this role, as the home screen's init leaves it. */
    private void workIn(Store store, String role) {
        // The signed-in user as the app keeps them, looked up by id in the server's users.
        Db.User me = server.db.users.get(UserBaseUtils.getCurUser(context, false).getUserId());
        Db.Employee e = new Db.Employee();
        e.employeeId = server.db.nextId();
        e.storeId = store.getStoreId();
        e.userId = me.userId;
        e.employeeType = role;
        server.db.employees.put(e.employeeId, e);
        // The store init runs after the record exists, so the role it reads includes this one.
        initStore(store.getStoreId());
    }

    @Test
    public void ownerChangesAnEmployeesRoleAndRemovesThem() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        Db.User bob = account("13800000002", "Bob");
        // Bob is added through the server API directly, so the manage screen opens with one row.
        post("/api/queueCommon/storeEmployeeAdd", "storeId", store.getStoreId(), "employeeUid", bob.userId, "employeePhone", bob.phone);

        StoreEmployeeManageActivity screen = start(StoreEmployeeManageActivity.class);
        assertEquals(1, rows(screen));
        assertEquals("Bob", text(row(screen, 0), R.id.store_employee_manage_item_name));
        assertEquals("Employee", text(row(screen, 0), R.id.store_employee_manage_item_type));
        assertEquals(bob.userId, text(row(screen, 0), R.id.store_employee_manage_item_uid));

        click(row(screen, 0), R.id.store_employee_manage_item_type_update);
        // the owner (14) is offered every role up to their own, then cancel
        assertEquals(List.of("No role", "Employee", "Manager", "Admin", "Super admin", "Cancel"), items(dialogView(screen)));
        // Item 2 is Manager, which is stored as role code "12".
        pick(screen, 2);
        assertEquals("12", onlyEmployee().employeeType);
        assertEquals("Role changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Manager", text(row(screen, 0), R.id.store_employee_manage_item_type));

        click(row(screen, 0), R.id.store_employee_manage_item_remove);
        assertEquals("Remove employee Bob?", dialogMessage(screen));
        ok(screen);
        assertTrue(server.db.employees.isEmpty());
        assertEquals("Employee removed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(screen));
        // With no rows left, the loading layout's button offers to add an employee.
        assertEquals("Add employee", text(screen, cn.drabevex.android.R.id.loading_layout_button));
    }

    @Test
    public void aManagerIsOfferedNoRoleAboveTheirOwn() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        Db.User bob = account("13800000002", "Bob");
        post("/api/queueCommon/storeEmployeeAdd", "storeId", store.getStoreId(), "employeeUid", bob.userId, "employeePhone", bob.phone);
        // Carl signs in last, so the screens run as Carl, who works in the store as Manager
        // ("12").
        signIn(account("13800000003", "Carl"));
        workIn(store, "12");

        StoreEmployeeManageActivity screen = start(StoreEmployeeManageActivity.class);
        // Two rows: Bob and Carl's own record.
        assertEquals(2, rows(screen));
        click(row(screen, 0), R.id.store_employee_manage_item_type_update);
        // A manager's choices stop at Manager, the role matching their own code.
        assertEquals(List.of("No role", "Employee", "Manager", "Cancel"), items(dialogView(screen)));
    }

    @Test
    public void ownerFindsAUserByIdAndAddsThemWithAPhone() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        Db.User bob = account("13800000002", "Bob");

        StoreEmployeeAddActivity screen = start(StoreEmployeeAddActivity.class);
        search(screen, bob.userId);
        assertEquals(1, rows(screen));
        assertEquals("Bob", text(row(screen, 0), R.id.user_list_item_name));

        row(screen, 0).performClick();
        // An empty phone is refused with a dialog and no record is made; ok closes that dialog
        // before the second try.
        input(screen, "");
        assertEquals("Enter the employee's phone", dialogMessage(screen));
        assertTrue(server.db.employees.isEmpty());
        ok(screen);

        row(screen, 0).performClick();
        input(screen, "13900000002");
        Db.Employee added = onlyEmployee();
        assertEquals(bob.userId, added.userId);
        assertEquals(store.getStoreId(), added.storeId);
        assertEquals("13900000002", added.employeePhone);
        assertEquals("Employee added", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aUserPicksAStoreAndAppliesToJoinIt() {
        signIn(account("13800000001", "Ann"));
        Store store = openStore("Ann's Noodles");
        // Carl is the signed-in user who applies; Ann only owns the store.
        Db.User carl = signIn(account("13800000003", "Carl"));

        // nothing in the built app links here; the intent is the one the unbuilt home grid builds
        StoreEmployeeApplyActivity screen = start(StoreEmployeeApplyActivity.class, new Intent(context, StoreEmployeeApplyActivity.class));
        search(screen, "Noodles");
        assertEquals(1, rows(screen));
        assertEquals("Ann's Noodles", text(row(screen, 0), R.id.store_list_item_name));

        row(screen, 0).performClick();
        input(screen, "13900000003");
        Db.Employee applied = onlyEmployee();
        assertEquals(carl.userId, applied.userId);
        assertEquals(store.getStoreId(), applied.storeId);
        assertEquals("10", applied.employeeType);
        assertEquals("Application sent, please wait for the store to accept it", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
