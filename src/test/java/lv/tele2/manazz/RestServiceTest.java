/*
 * Drives the app's REST layer against the local `server` from `AppTestBase`, mostly through
 * `ServiceLocator` services, with the UI only where a refresh or dialog matters. The tests cover
 * token refresh and logout, storing GET answers in the `Rest` table until they age or `ExpireRest`
 * is called, falling back to the stored summary when the server is gone, error texts per language,
 * and reuse of a `ServiceTaskManager` id. They rely on the fixture subscriber `USER` starting at a
 * balance of 12.50. `ageStoredAnswers` makes stored answers old by rewriting their receive time,
 * so expiry can be tested without waiting.
 */
package lv.tele2.manazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import lv.tele2.manazz.authorization.LocalAccountManager;
import lv.tele2.manazz.daoimpl.DatabaseHelper;
import lv.tele2.manazz.domain.Rest;
import lv.tele2.manazz.dto.AuthRequest;
import lv.tele2.manazz.dto.AuthResponse;
import lv.tele2.manazz.dto.RefillWithVoucher;
import lv.tele2.manazz.service.BalanceService;
import lv.tele2.manazz.service.ExpireRest;
import lv.tele2.manazz.servicehelper.BalanceServiceHelper;
import lv.tele2.manazz.servicehelper.MessageServiceHelper;
import lv.tele2.manazz.servicehelper.ServiceCallback;
import lv.tele2.manazz.servicehelper.ServiceTask;
import lv.tele2.manazz.servicehelper.ServiceTaskManager;
import lv.tele2.manazz.servicehelper.SummaryInfo;
import lv.tele2.manazz.serviceimpl.ServiceError;
import lv.tele2.manazz.serviceimpl.ServiceLocator;
import lv.tele2.manazz.util.Json;
import lv.tele2.manazz.util.ServiceErrorUtil;
import restserver.RestServer;

public class RestServiceTest extends AppTestBase {

    // Job 27: an expired access token is refreshed; a refused refresh token logs out for good
    @Test
    public void expiredSessionRefreshesTokenThenLogsOut() throws Exception {
        launchLoggedIn();
        waitFor("summary", () -> screenText(activity).contains("€ 12.50"));
        AuthResponse auth = ManaZZApplication.getAccountManager().getAllUserData();
        // The refill goes straight to the service, not through the screen, so the server's balance
        // moves from 12.50 to 17.50 while the summary on screen still shows 12.50.
        ServiceLocator.getBalanceService().refillWithVoucher(auth.getTokenType(), auth.getAccessToken(), voucher("1234567890123"));

        server.expireTokens();
        refresh();
        waitFor("summary with a refreshed token", () -> screenText(activity).contains("€ 17.50"));
        assertNotEquals(auth.getAccessToken(), ManaZZApplication.getAccountManager().getAllUserData().getAccessToken());

        // A new server on the same port answers at the address the app already uses, but the
        // refresh that follows must end in logout, with the login dialog and no saved account.
        int port = server.getPort();
        server.stop();
        server = RestServer.start(port);
        refresh();
        waitFor("login dialog", () -> activity.getLoginFragment().getDialog() != null
                && activity.getLoginFragment().getDialog().isShowing());
        assertFalse(ManaZZApplication.getAccountManager().isUserLoggedIn());
        // Removing the account is awaited rather than asserted, because it may finish after the
        // dialog shows.
        waitFor("saved account removed", () -> AccountManager.get(activity)
                .getAccountsByType(LocalAccountManager.MANAZZ_ACCOUNT_TYPE).length == 0);
    }

    // Job 27: GET answers are stored until they expire or ExpireRest is set; POSTs never are
    @Test
    public void getAnswersAreStoredUntilExpired() throws Exception {
        AuthResponse auth = ServiceLocator.getUserService().authenticateUser(login(PASSWORD));
        String type = auth.getTokenType();
        String token = auth.getAccessToken();
        BalanceService balance = ServiceLocator.getBalanceService();
        // Both first calls store their answers, which the later reads then return.
        assertEquals(12.5f, balance.getSummaryInfo(type, token).getBalance(), 0.001f);
        assertEquals(12.5f, balance.getAccountBalanceInfo(type, token).getBalance(), 0.001f);

        balance.refillWithVoucher(type, token, voucher("1234567890123"));
        // The summary still reads 12.50 after the refill, because the stored GET answer is served.
        assertEquals(12.5f, balance.getSummaryInfo(type, token).getBalance(), 0.001f);
        // At 280 seconds old the stored summary is still used; at 295 it is fetched again. Its
        // lifetime therefore lies between those two ages.
        ageStoredAnswers(280);
        assertEquals(12.5f, balance.getSummaryInfo(type, token).getBalance(), 0.001f);
        ageStoredAnswers(295);
        assertEquals(17.5f, balance.getSummaryInfo(type, token).getBalance(), 0.001f);
        // Kept past any age while its own expiration date lies ahead.
        assertEquals(12.5f, balance.getAccountBalanceInfo(type, token).getBalance(), 0.001f);
        // Marking stored answers stale makes the account balance call go to the server and show
        // 17.50.
        ExpireRest.expire();
        assertEquals(17.5f, balance.getAccountBalanceInfo(type, token).getBalance(), 0.001f);

        // This voucher adds 10.00, so the balance goes from 17.50 to 27.50. The summary only shows
        // this after `ExpireRest.expire()`.
        balance.refillWithVoucher(type, token, voucher("2345678901234"));
        assertEquals(17.5f, balance.getSummaryInfo(type, token).getBalance(), 0.001f);
        ExpireRest.expire();
        assertEquals(27.5f, balance.getSummaryInfo(type, token).getBalance(), 0.001f);

        // Stored rows are keyed by request text holding the path and method, such as
        // `.../getsummaryinfo,GET`. No row with `,POST` shows that refills are never stored.
        Dao<Rest, String> dao = DatabaseHelper.getHelper().getDao(Rest.class);
        assertTrue(dao.queryBuilder().where().like(Rest.Column.request.getName(), "%/getsummaryinfo,GET%").countOf() > 0);
        assertEquals(0, dao.queryBuilder().where().like(Rest.Column.request.getName(), "%,POST%").countOf());
    }

    // Jobs 12, 27: an unreachable server is reported, and the stored summary keeps its thresholds
    @Test
    public void unreachableServerFallsBackToStoredSummary() {
        launchLoggedIn();
        waitFor("summary", () -> screenText(activity).contains("€ 12.50"));
        ServiceLocator.getMessageService().loadMessages();
        server.stop();
        refresh();
        // The error dialog shows the Latvian "server unreachable" text.
        waitFor("error dialog", () -> screenText(activity).contains("Serveris nav sasniedzams. Mēģiniet vēlāk."));

        AtomicReference<Object[]> stored = new AtomicReference<>();
        // The stored summary comes back through a callback, so it is held in an `AtomicReference`
        // and awaited. The array holds the summary at index 0 and the error at index 1.
        BalanceServiceHelper.getLastSummaryInfo((summary, error) -> stored.set(new Object[]{summary, error}));
        waitFor("stored summary", () -> stored.get() != null);
        assertNull(stored.get()[1]);
        SummaryInfo summary = (SummaryInfo) stored.get()[0];
        assertEquals(12.5f, summary.getGetSummaryInfo().getBalance(), 0.001f);
        // The stored summary keeps its balance thresholds too, and their actual amount equals the
        // 12.50 balance.
        assertNotNull(summary.getBalanceThresholdsResponse());
        assertEquals(12.5f, summary.getBalanceThresholdsResponse().getMonetary().getActual(), 0.001f);
    }

    // Jobs 25, 27: error texts from the server body or its MessageKey, token expiry, texts per language
    @Test
    public void serverErrorsAndAppTexts() throws Exception {
        ServiceLocator.getMessageService().loadMessages();
        ManaZZApplication.getPreferences().setCurrentLanguage("en");
        assertEquals("Wrong voucher code.", MessageServiceHelper.getMessage("voucherinvalid_errmsg"));
        // A key with no text is returned unchanged.
        assertEquals("no_such_key", MessageServiceHelper.getMessage("no_such_key"));
        // A refused password is a `ServiceError` that is not marked as token expiry, and its text
        // follows the current language, here English.
        ServiceError wrongPassword = assertThrows(ServiceError.class,
                () -> ServiceLocator.getUserService().authenticateUser(login("Nepareiza1")));
        assertFalse(wrongPassword.isTokenExpired());
        assertEquals("Wrong phone number or password.", ServiceErrorUtil.getMessage(wrongPassword));

        // After switching to Russian, the next error texts come in Russian.
        ManaZZApplication.getPreferences().setCurrentLanguage("ru");
        AuthResponse auth = ServiceLocator.getUserService().authenticateUser(login(PASSWORD));
        BalanceService balance = ServiceLocator.getBalanceService();
        ServiceError badVoucher = assertThrows(ServiceError.class,
                () -> balance.refillWithVoucher(auth.getTokenType(), auth.getAccessToken(), voucher("0000000000000")));
        assertFalse(badVoucher.isTokenExpired());
        assertEquals("Неверный код карты.", ServiceErrorUtil.getMessage(badVoucher));
        // An unknown access token is reported as an expired token.
        ServiceError badToken = assertThrows(ServiceError.class,
                () -> balance.getSummaryInfo(auth.getTokenType(), "unknown"));
        assertTrue(badToken.isTokenExpired());
        // An error that carries only a code and a `MessageKey` still resolves to that key's text
        // in the current language.
        ServiceError keyOnly = Json.toObject("{\"error\":\"used_voucher\",\"MessageKey\":\"voucherused_errmsg\"}", ServiceError.class);
        assertEquals("Эта карта уже использована.", ServiceErrorUtil.getMessage(keyOnly));
    }

    // A one-shot task stopped before it answers frees its id for the next start
    @Test
    public void stoppedTaskFreesItsId() {
        // The first task has no callback and is stopped straight away. Starting the same id again
        // must run the new task and deliver "second".
        ServiceTaskManager.startTask("task", answering("first", null));
        ServiceTaskManager.stopTask("task");
        AtomicReference<String> answer = new AtomicReference<>();
        ServiceTaskManager.startTask("task", answering("second", (result, error) -> answer.set(result)));
        waitFor("the next task's answer", () -> "second".equals(answer.get()));
    }

    /**
     * Builds a task whose background step returns the given result unchanged; the callback may be
     * null.
     */
    private static ServiceTask<String> answering(String result, ServiceCallback<String> callback) {
        return new ServiceTask<String>(callback) {
            @Override
            protected String doInBackground() {
                return result;
            }
        };
    }

    private static AuthRequest login(String password) {
        AuthRequest request = new AuthRequest();
        request.setUsername(USER);
        request.setPassword(password);
        return request;
    }

    private static RefillWithVoucher voucher(String code) {
        RefillWithVoucher voucher = new RefillWithVoucher();
        voucher.setVoucherCode(code);
        return voucher;
    }

    /**
     * The update has no where clause, so it sets `responseReceived` to now minus `seconds` on
     * every stored row. The `1000L` keeps the product in `long`.
     */
    private static void ageStoredAnswers(int seconds) throws Exception {
        Dao<Rest, String> dao = DatabaseHelper.getHelper().getDao(Rest.class);
        UpdateBuilder<Rest, String> update = dao.updateBuilder();
        update.updateColumnValue("responseReceived", new Date(System.currentTimeMillis() - seconds * 1000L));
        update.update();
    }
}
