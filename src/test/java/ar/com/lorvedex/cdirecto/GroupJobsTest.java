/*
 * Robolectric tests that drive the group screens as a user would, against the backend the class
 * rule starts once for the whole class. Each test logs in through myGroups, clicks buttons on rows
 * that row() builds from the adapter, and answers the dialogs those clicks raise. next() then
 * builds whatever activity was started, and loaded() waits for the backend's answer to replace the
 * list adapter. Data on the backend and the session statics in UserFunctions carry over from one
 * call to the next. So each test uses its own user names, and a later myGroups call switches who
 * is logged in for every screen still open. Dialog helpers read the latest alert dialog, so they
 * must run right after the click that raised it.
 */
package ar.com.lorvedex.cdirecto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ar.com.lorvedex.cdirecto.classes.Group;
import ar.com.lorvedex.cdirecto.libs.DatabaseHandler;
import ar.com.lorvedex.cdirecto.libs.UserFunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs as users reach them: main screen → My groups → group reports → members. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Started before any test and stopped after the last one; the server-down test reads
     * backend.server().baseUrl() from it to point the app back at the backend.
     */
    @ClassRule
    public static final BackendRule backend = new BackendRule();

    /**
     * Plain ints compared with View.getVisibility() in the row and button checks.
     */
    private static final int VISIBLE = View.VISIBLE, GONE = View.GONE;

    // ------------------------------------------------------------------ helpers driving the screens

    /** Logs the user in (registering them when new) and opens My groups from the main screen, loaded. */
    private static MyGroupsActivity myGroups(String name) throws Exception {
        TestHost.loginAs(name, name + "@example.com", "secreto1");
        // Granted before the main screen is built, so its setup already finds these permissions
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before the click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnMyGroups).performClick();
        // A null previous adapter means any non-null adapter counts as the loaded answer.
        return (MyGroupsActivity) loaded(next(main, MyGroupsActivity.class), null);
    }

    /**
     * Registers straight on the backend, without any screen, so these users exist before someone
     * invites them; notifications are off and the number is empty.
     */
    private static void register(String... names) throws Exception {
        for (String name : names)
            TestHost.post(DatabaseHandler.api_register_url, "tag", "register", "name", name, "email", name + "@example.com",
                    "password", "secreto1", "allownotifications", "FALSE", "device", "test", "numero", "");
    }

    /** Starts the activity the screen opened (for a result or not) whose class is cls. */
    private static ListActivity next(android.app.Activity from, Class<? extends ListActivity> cls) {
        // Activities started for a result sit in a separate queue from plain starts, so that queue
        // is drained first; entries of other classes are consumed and dropped.
        ShadowActivity shadow = shadowOf(from);
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; )
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildActivity(cls, r.intent).setup().get();
        // Nothing matched for a result, so the next plain start must be of the wanted class, or
        // the assertion fails.
        Intent i = shadow.getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Waits until the list shows a new adapter (the backend's answer) and the spinner stopped. */
    private static ListActivity loaded(final ListActivity a, final Object before) {
        // Refreshing is checked as well, because a new adapter can appear while the spinner is
        // still running.
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swiperefresh);
        // Identity comparison detects a reload: with before = adapter A, the wait ends only once
        // the list holds some adapter B other than A and the spinner has stopped.
        TestHost.idleUntil(() -> a.getListAdapter() != null && a.getListAdapter() != before && !swipe.isRefreshing());
        return a;
    }

    /**
     * Builds a fresh row view with no convertView on each call, so the values read reflect the
     * current adapter; after a reload, call it again rather than reusing an old row.
     */
    private static View row(ListActivity a, int i) {
        return a.getListAdapter().getView(i, null, a.getListView());
    }

    private static int vis(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The latest alert dialog in the whole app; callers rely on it being the one the preceding
     * click raised.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Answers the latest dialog (typing the text first when it has a field); after a yes, waits for the reply's dialog. */
    private static void answer(int button, String typed) {
        // Only dialogs whose custom view is an EditText may be given typed text; the cast fails
        // otherwise.
        AlertDialog d = dialog();
        if (typed != null)
            ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(button).performClick();
        // For the positive button the wait ends when a different dialog becomes the latest, which
        // is the backend's reply; any other button returns at once, since the condition is already
        // true.
        TestHost.idleUntil(() -> button != DialogInterface.BUTTON_POSITIVE || dialog() != d);
    }

    /** Presses the button, says yes to its question (typing text when it asks for some), waits for the reload;
     *  gives the question and the next dialog shown (null when none). */
    private static String[] confirmAndReload(ListActivity a, View button, String typed) {
        // Kept so that loaded() waits for an adapter replacing this one, not for the one already
        // on screen.
        Object before = a.getListAdapter();
        button.performClick();
        AlertDialog question = dialog();
        if (typed != null)
            ((EditText) shadowOf(question).getView()).setText(typed);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(a, before);
        // The dialog after the question in the shown list is the reply. With [hint, question,
        // reply], i points to the reply; if the question is last, the second element is null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        int i = shown.indexOf(question) + 1;
        return new String[] { shadowOf(question).getMessage().toString(),
                i < shown.size() ? shadowOf((AlertDialog) shown.get(i)).getMessage().toString() : null };
    }

    /**
     * Element 1 is the reply, for example "Se creó el grupo Club5."
     */
    private static String create(MyGroupsActivity groups, String name) {
        return confirmAndReload(groups, groups.findViewById(R.id.btnCreateGroup), name)[1];
    }

    /**
     * Accepting asks a question without a text field, so nothing is typed.
     */
    private static void accept(MyGroupsActivity groups, int i) {
        confirmAndReload(groups, row(groups, i).findViewById(R.id.btnAcceptMembership), null);
    }

    /** The owner makes the group and invites the members, who accept it; each through My groups. */
    private static void groupWith(String owner, String group, String... members) throws Exception {
        // Members are registered first so the owner's invitations reach registered accounts rather
        // than the e-mail offer.
        register(members);
        MyGroupsActivity o = myGroups(owner);
        // Row 0 is the group just created, which is why every invite and accept below uses row 0.
        create(o, group);
        for (String m : members)
            invite(o, 0, m + "@example.com");
        // Each myGroups call logs that member in, so when this returns the session belongs to the
        // last member, not the owner.
        for (String m : members)
            accept(myGroups(m), 0);
    }

    /** Opens the reports of the group in row i. */
    private static MyReportsActivity groupReports(MyGroupsActivity groups, int i) {
        // Clicking a group row opens its reports; next() accepts either kind of start.
        row(groups, i).performClick();
        return (MyReportsActivity) next(groups, MyReportsActivity.class);
    }

    /**
     * The offer shows before any create or invite dialog; pressing yes must start
     * PurchaseActivity.
     */
    private static void assertPurchaseOffer(String text) {
        assertEquals(text, message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PurchaseActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    /** The activity the app started last. */
    private static Intent lastStarted() {
        // Idles the main looper so starts posted by the click have run; peek leaves the intent
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** The admin invites the e-mail to the group in row i; gives what the app answered. */
    private static String invite(MyGroupsActivity groups, int i, String email) {
        // After a positive answer, answer() waits for the backend's reply, so message() reads the
        // reply, not the question.
        row(groups, i).findViewById(R.id.btnAddMember).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, email);
        return message();
    }

    /**
     * TestHost.pull starts the swipe refresh; the adapter is captured first so the wait ends only
     * on a new one.
     */
    private static void pullToRefresh(ListActivity a) throws Exception {
        Object before = a.getListAdapter();
        TestHost.pull(a);
        loaded(a, before);
    }

    // ------------------------------------------------------------------ one test per job

    @Test
    public void myGroupsListsGroupsAndInvitationsWithTheirIconsAndRefreshes() throws Exception {
        // beto1 exists before ana1 invites him, so the invitation goes through the registered
        // path.
        register("beto1");
        MyGroupsActivity ana = myGroups("ana1");
        // An empty list shows "No hay resultados" in the count and raises the hint dialog for
        // creating a group.
        assertEquals("No hay resultados", text(ana.getWindow().getDecorView(), R.id.tvGroupResults));
        assertEquals("Tocá este botón para crear un grupo.\n\nTocá el botón para continuar", message());
        create(ana, "Vecinos Norte");
        assertEquals("Se envió la invitación a beto1@example.com.", invite(ana, 0, "beto1@example.com"));

        // Logging in as beto switches the session; ana's screen is not used again.
        MyGroupsActivity beto = myGroups("beto1");
        assertEquals("1 resultados", text(beto.getWindow().getDecorView(), R.id.tvGroupResults));
        View invitation = row(beto, 0);
        assertEquals("Vecinos Norte", text(invitation, R.id.tvGroupName));
        // A pending invitation shows the lock and the accept button, while every admin and member
        // control stays hidden.
        assertEquals(VISIBLE, vis(invitation, R.id.ivIsLocked));
        assertEquals(VISIBLE, vis(invitation, R.id.btnAcceptMembership));
        for (int id : new int[] { R.id.ivIsAdmin, R.id.ivCanPublish, R.id.btnAddMember, R.id.btnDeleteGroup, R.id.btnQuitGroup })
            assertEquals(GONE, vis(invitation, id));
        // Clicking a pending invitation starts no activity, so the group's reports stay closed
        // until the invitation is accepted.
        invitation.performClick();
        assertNull(shadowOf(beto).getNextStartedActivityForResult());

        // Beto makes a group of his own elsewhere; pulling the list shows it beside the invitation.
        TestHost.post(DatabaseHandler.api_reports_url, "action", "createGroup", "uid", UserFunctions.uid,
                "email", "beto1@example.com", "name", "Amigos del club");
        // The group was made straight on the backend with beto's uid, so only a pull makes the
        // screen ask again.
        pullToRefresh(beto);
        assertEquals("2 resultados", text(beto.getWindow().getDecorView(), R.id.tvGroupResults));
        // The group beto owns comes at row 0, with the admin icon, add and delete shown and quit
        // and accept hidden.
        View own = row(beto, 0);
        assertEquals("Amigos del club", text(own, R.id.tvGroupName));
        assertEquals(VISIBLE, vis(own, R.id.ivIsAdmin));
        assertEquals(VISIBLE, vis(own, R.id.btnAddMember));
        assertEquals(VISIBLE, vis(own, R.id.btnDeleteGroup));
        assertEquals(GONE, vis(own, R.id.btnQuitGroup));
        assertEquals(GONE, vis(own, R.id.btnAcceptMembership));
    }

    @Test
    public void createGroupKeepsNameBoundsAndThePlansGroupLimit() throws Exception {
        MyGroupsActivity carla = myGroups("carla2");
        View button = carla.findViewById(R.id.btnCreateGroup);
        // Both names fall outside the rule: "Club" has 4 characters and the other has 31, so each
        // is refused before any request.
        for (String name : new String[] { "Club", "abcdefghijklmnopqrstuvwxyz12345" }) {
            button.performClick();
            answer(DialogInterface.BUTTON_POSITIVE, name);
            assertEquals("El nombre del grupo debe tener entre 5 y 30 caracteres.", message());
        }
        // The bounds are inclusive: 5 characters ("Club5") and 30 characters are both accepted.
        assertEquals("Se creó el grupo Club5.", create(carla, "Club5"));
        assertEquals("Se creó el grupo abcdefghijklmnopqrstuvwxyz1234.", create(carla, "abcdefghijklmnopqrstuvwxyz1234"));
        assertEquals("2 resultados", text(carla.getWindow().getDecorView(), R.id.tvGroupResults));
        // The newer group is listed first, so Club5 moves to row 1.
        assertEquals("Club5", text(row(carla, 1), R.id.tvGroupName));

        // The figures in hand date from the login (0 of 2), so the dialog opens and the backend refuses.
        button.performClick();
        // Refused by the backend, not the client, because the client's figures are still those
        // from the login.
        answer(DialogInterface.BUTTON_POSITIVE, "Tercer grupo");
        assertEquals("No se pudo crear el grupo.", message());
        // After the next login the figures say 2 of 2: the purchase offer shows instead of the dialog.
        carla = myGroups("carla2");
        assertFalse(UserFunctions.accountFeatures.canAddGroup());
        carla.findViewById(R.id.btnCreateGroup).performClick();
        assertPurchaseOffer("Llegaste al máximo de grupos de tu plan.");
    }

    @Test
    public void adminDeletesAGroupAndMemberQuitsOneEachAskedFirst() throws Exception {
        groupWith("dan3", "Grupo Uno", "eva3");
        MyGroupsActivity eva = myGroups("eva3");
        // A member's row never offers deletion; only the admin's row does.
        assertEquals(GONE, vis(row(eva, 0), R.id.btnDeleteGroup));
        assertArrayEquals(new String[] { "¿Querés abandonar el grupo Grupo Uno?", "Abandonaste el grupo Grupo Uno." },
                confirmAndReload(eva, row(eva, 0).findViewById(R.id.btnQuitGroup), null));
        // After quitting the group the member's list is empty again.
        assertEquals("No hay resultados", text(eva.getWindow().getDecorView(), R.id.tvGroupResults));

        MyGroupsActivity dan = myGroups("dan3");
        // Grupo Dos becomes row 0 and pushes Grupo Uno to row 1.
        create(dan, "Grupo Dos");
        row(dan, 1).findViewById(R.id.btnDeleteGroup).performClick();
        // Saying no closes the question without any request or reply dialog, and the group stays
        // listed.
        answer(DialogInterface.BUTTON_NEGATIVE, null);
        assertArrayEquals(new String[] { "¿Querés eliminar el grupo Grupo Uno?", "Se eliminó el grupo Grupo Uno." },
                confirmAndReload(dan, row(dan, 1).findViewById(R.id.btnDeleteGroup), null));
        // Only Grupo Dos is left, now back at row 0.
        assertEquals("1 resultados", text(dan.getWindow().getDecorView(), R.id.tvGroupResults));
        assertEquals("Grupo Dos", text(row(dan, 0), R.id.tvGroupName));
    }

    @Test
    public void inviteRefusesBadAndOwnEmailsInvitesRegisteredOnesAndOffersAnEmailToOthers() throws Exception {
        register("gus4");
        MyGroupsActivity fer = myGroups("fer4");
        create(fer, "Ferreteros");
        // A malformed address and the owner's own address get the same refusal.
        assertEquals("El correo ingresado no es válido.", invite(fer, 0, "gus4@"));
        assertEquals("El correo ingresado no es válido.", invite(fer, 0, "fer4@example.com"));
        assertEquals("Se envió la invitación a gus4@example.com.", invite(fer, 0, "gus4@example.com"));
        // An address with no account gets an offer to send the invitation by e-mail instead.
        assertEquals("nadie4@example.com no está registrado en CDirecto. ¿Querés invitarlo por correo?",
                invite(fer, 0, "nadie4@example.com"));
        // Saying yes starts a chooser that wraps a mailto intent addressed to that e-mail.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("nadie4@example.com", mail.getData().getSchemeSpecificPart());

        // The registered invitee sees the group as a pending invitation.
        MyGroupsActivity gus = myGroups("gus4");
        assertEquals("Ferreteros", text(row(gus, 0), R.id.tvGroupName));
        assertEquals(VISIBLE, vis(row(gus, 0), R.id.btnAcceptMembership));
    }

    @Test
    public void memberLimitComesFromTheBackendsFigures() throws Exception {
        register("m5a", "m5b", "m5c", "m5d");
        MyGroupsActivity hugo = myGroups("hugo5");
        create(hugo, "Limite de miembros");
        // Three invitations fit the plan the backend reports.
        for (String m : new String[] { "m5a", "m5b", "m5c" })
            assertEquals("Se envió la invitación a " + m + "@example.com.", invite(hugo, 0, m + "@example.com"));
        // Figures in hand (0 of 3) let the fourth through; the backend refuses it and its message shows.
        assertEquals("Alcanzaste la cantidad máxima de miembros por grupo de tu plan", invite(hugo, 0, "m5d@example.com"));
        // Logging in again brings figures showing the group full, so add-member shows the offer
        // before any dialog.
        hugo = myGroups("hugo5");
        row(hugo, 0).findViewById(R.id.btnAddMember).performClick();
        assertPurchaseOffer("Llegaste al máximo de miembros por grupo de tu plan.");
    }

    @Test
    public void acceptInvitationAsksFirstJoinsTheGroupAndKeepsTheSubscriptionLimit() throws Exception {
        register("ivan6");
        // Each owner makes two groups and invites ivan6 to both, by rows 0 and 1, giving him four
        // invitations.
        for (String owner : new String[] { "o6a", "o6b" }) {
            MyGroupsActivity o = myGroups(owner);
            create(o, "Uno de " + owner);
            create(o, "Dos de " + owner);
            invite(o, 0, "ivan6@example.com");
            invite(o, 1, "ivan6@example.com");
        }
        MyGroupsActivity ivan = myGroups("ivan6");
        assertEquals("4 resultados", text(ivan.getWindow().getDecorView(), R.id.tvGroupResults));
        row(ivan, 0).findViewById(R.id.btnAcceptMembership).performClick();
        // Declining the question leaves the invitation pending and sends nothing.
        answer(DialogInterface.BUTTON_NEGATIVE, null);
        // Accepting raises no reply dialog, so the second element is null; the reload alone shows
        // the membership.
        assertArrayEquals(new String[] { "¿Querés unirte al grupo Dos de o6a?", null },
                confirmAndReload(ivan, row(ivan, 0).findViewById(R.id.btnAcceptMembership), null));
        // A joined group shows the publish icon and quit, while accept, the lock and the admin
        // controls are hidden.
        View joined = row(ivan, 0);
        for (int id : new int[] { R.id.ivCanPublish, R.id.btnQuitGroup })
            assertEquals(VISIBLE, vis(joined, id));
        for (int id : new int[] { R.id.btnAcceptMembership, R.id.ivIsLocked, R.id.ivIsAdmin, R.id.btnAddMember })
            assertEquals(GONE, vis(joined, id));
        // Rows 1 and 2 bring ivan6 to three joined groups.
        accept(ivan, 1);
        accept(ivan, 2);
        // Figures in hand (0 of 3) let the fourth through; the backend refuses it.
        row(ivan, 3).findViewById(R.id.btnAcceptMembership).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals("No se pudo aceptar la invitación.", message());
        // The fresh login's figures show the limit reached, so accept shows the purchase offer
        // instead of the question.
        ivan = myGroups("ivan6");
        row(ivan, 3).findViewById(R.id.btnAcceptMembership).performClick();
        assertPurchaseOffer("Llegaste al máximo de grupos a los que podés unirte con tu plan.");
    }

    @Test
    public void groupRowOpensItsReportsWithButtonsByRoleAndTheMembersScreen() throws Exception {
        groupWith("kim7", "Cuadra Siete", "lu7");
        MyGroupsActivity lu = myGroups("lu7");
        // Lu publishes a report in the group (the editor is another job's): both see it in the group's reports.
        TestHost.post(DatabaseHandler.api_reports_url, "action", "saveReport", "uid", UserFunctions.uid, "email", "lu7@example.com",
                "idparent", "-1", "idgroup", "" + ((Group) lu.getListAdapter().getItem(0)).getIdGroup(), "idtype", "0",
                "type", "Control", "color", "#FF0000", "description", "Vereda rota", "value", "0", "date", "2026-12-18",
                "time", "10:00", "public", "FALSE", "hd", "FALSE", "rotation", "0", "groupsarray", "{-1}");
        // Opened as a member: the reports screen must load before its count can be read.
        MyReportsActivity asMember = groupReports(lu, 0);
        assertEquals("1 resultados", text(loaded(asMember, null).getWindow().getDecorView(), R.id.tvQueryResults));
        assertEquals("Cuadra Siete", text(asMember.getWindow().getDecorView(), R.id.tvTransfersTitle));
        assertEquals(VISIBLE, asMember.findViewById(R.id.btnAddReport).getVisibility());
        // Only the admin gets the manage-group button.
        assertEquals(GONE, asMember.findViewById(R.id.btnManageGroup).getVisibility());

        MyReportsActivity asAdmin = groupReports(myGroups("kim7"), 0);
        assertEquals("Cuadra Siete", text(asAdmin.getWindow().getDecorView(), R.id.tvTransfersTitle));
        assertEquals("1 resultados", text(loaded(asAdmin, null).getWindow().getDecorView(), R.id.tvQueryResults));
        assertEquals(VISIBLE, asAdmin.findViewById(R.id.btnAddReport).getVisibility());
        // Manage group opens the members screen, whose first row is the one member, lu7.
        asAdmin.findViewById(R.id.btnManageGroup).performClick();
        GroupMembersActivity members = (GroupMembersActivity) loaded(next(asAdmin, GroupMembersActivity.class), null);
        assertEquals("Nombre: lu7\nCorreo: lu7@example.com", text(row(members, 0), R.id.tvNameEmail));
    }

    @Test
    public void membersScreenDeletesAndTakesOrGivesThePublishRightEachAskedFirst() throws Exception {
        groupWith("max8", "Consorcio Ocho", "noe8");
        register("pia8");
        MyGroupsActivity max = myGroups("max8");
        // pia8 is invited but never accepts, so she is listed as pending.
        invite(max, 0, "pia8@example.com");
        MyReportsActivity reports = groupReports(max, 0);
        reports.findViewById(R.id.btnManageGroup).performClick();
        GroupMembersActivity members = (GroupMembersActivity) loaded(next(reports, GroupMembersActivity.class), null);
        View decor = members.getWindow().getDecorView();
        // The count covers both the accepted member and the pending one.
        assertEquals("2 resultados", text(decor, R.id.tvGroupMemberResults));
        View pending = row(members, 1);
        assertEquals("Nombre: pia8\nCorreo: pia8@example.com", text(pending, R.id.tvNameEmail));
        assertEquals(VISIBLE, vis(pending, R.id.ivIsPending));
        // A pending row shows only the pending icon, with no buttons to act on.
        for (int id : new int[] { R.id.btnDeleteMember, R.id.btnCanPublish, R.id.btnIsLocked })
            assertEquals(GONE, vis(pending, id));
        assertEquals(GONE, vis(row(members, 0), R.id.ivIsPending));

        // Taking the right away swaps the buttons: publish hides and the lock shows in its place.
        assertArrayEquals(new String[] { "¿Querés quitarle a este miembro el permiso de publicar en el grupo?",
                "Se cambió el permiso del miembro." }, confirmAndReload(members, row(members, 0).findViewById(R.id.btnCanPublish), null));
        assertEquals(GONE, vis(row(members, 0), R.id.btnCanPublish));
        assertEquals(VISIBLE, vis(row(members, 0), R.id.btnIsLocked));
        // The member without the right sees the lock in My groups, and no "add report" in the group's reports.
        MyGroupsActivity noe = myGroups("noe8");
        assertEquals(VISIBLE, vis(row(noe, 0), R.id.ivIsLocked));
        assertEquals(GONE, vis(row(noe, 0), R.id.ivCanPublish));
        assertEquals(GONE, groupReports(noe, 0).findViewById(R.id.btnAddReport).getVisibility());
        // The members screen built earlier is still open, but the session now belongs to noe8, so
        // max8 logs in again before acting on it.
        TestHost.loginAs("max8", "max8@example.com", "secreto1");
        assertArrayEquals(new String[] { "¿Querés permitir que este miembro publique en el grupo?",
                "Se cambió el permiso del miembro." }, confirmAndReload(members, row(members, 0).findViewById(R.id.btnIsLocked), null));
        assertEquals(VISIBLE, vis(row(members, 0), R.id.btnCanPublish));
        // After removal, only the pending invitee is left, at row 0.
        assertArrayEquals(new String[] { "¿Querés quitar a este miembro del grupo?", "El miembro fue quitado del grupo." },
                confirmAndReload(members, row(members, 0).findViewById(R.id.btnDeleteMember), null));
        assertEquals("1 resultados", text(decor, R.id.tvGroupMemberResults));
        assertEquals(VISIBLE, vis(row(members, 0), R.id.ivIsPending));
    }

    /** Volley's live dispatcher threads. */
    private static int volleyThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley."))
                n++;
        return n;
    }

    @Test
    public void membersScreenRefreshesOnOneRequestQueueStopsItsSpinnerOfflineAndEndsItsThreads() throws Exception {
        MyGroupsActivity rosa = myGroups("rosa9");
        create(rosa, "Grupo Nueve");
        // The group id of the new group, passed below as the screen's extra.
        long idGroup = ((Group) rosa.getListAdapter().getItem(0)).getIdGroup();
        // Baseline taken before the members screen opens, so only threads its loads start are
        // counted against it.
        int before = volleyThreads();
        // Built directly with the idmygroup extra rather than through the reports screen.
        ActivityController<GroupMembersActivity> screen = Robolectric.buildActivity(GroupMembersActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMembersActivity.class).putExtra("idmygroup", idGroup)).setup();
        GroupMembersActivity members = (GroupMembersActivity) loaded(screen.get(), null);
        pullToRefresh(members);
        // The group has only its owner, so the members list is empty.
        assertEquals("No hay resultados", text(members.getWindow().getDecorView(), R.id.tvGroupMemberResults));

        // Offline, a pull says so and the spinner stops.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // loaded() is not used here, because offline the adapter is not replaced; idling the
        // looper lets the toast and the spinner change run.
        TestHost.pull(members);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No hay conexión a internet", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) members.findViewById(R.id.swiperefresh)).isRefreshing());

        // Closing the screen ends the threads its loads started.
        screen.pause().stop().destroy();
        TestHost.idleUntil(() -> volleyThreads() <= before);
    }

    @Test
    public void myGroupsWithTheServerDownSaysSoAndShowsTheStoredGroups() throws Exception {
        MyGroupsActivity sara = myGroups("sara9");
        create(sara, "Grupo Diez");
        DatabaseHandler.setServer("http://127.0.0.1:1/"); // nothing answers there
        // The address is restored in finally, because later tests in the class share the same
        // backend and would otherwise reach nothing.
        try {
            pullToRefresh(sara);
        } finally {
            DatabaseHandler.setServer(backend.server().baseUrl());
        }
        // The pull against the unreachable server shows the server-error dialog.
        assertEquals(sara.getString(R.string.error_server_exception),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The group created earlier is still listed after the failed pull.
        assertEquals("Grupo Diez", ((Group) sara.getListAdapter().getItem(0)).getName());
    }
}
