/*
 * Stand-in for the operator's REST back end, which cannot be had here. A small HTTP server on
 * localhost that keeps subscribers, tokens, balances, plans, services, vouchers, offers and app
 * texts in memory, seeded from one data file (seed.json beside this file), and computes every
 * answer from that state and the request. It answers the paths of "REST contract" in
 * ../shared/GAPS.md with the app's own DTOs, so the JSON names are the app's.
 *
 * Start: RestServer.start(port) (or main; port from system property rest.port, default
 * 8089; seed file from rest.seed, default stubs/restserver/seed.json). Errors answer with
 * a ServiceError body {"error", "error_description", "MessageKey"}; an expired or unknown access
 * token answers 401 with error "invalid_token", which the app takes as "refresh the token".
 */
package restserver;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lv.tele2.manazz.dto.*;
import lv.tele2.manazz.service.ServiceConfig;

public class RestServer {

    private static final long DAY = 24L * 3600 * 1000;
    /** Answers: dates as ISO text with the local offset, read alike by Jackson and DateUtil. */
    private static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setDateFormat(new StdDateFormat().withColonInTimeZone(true))
            .setTimeZone(TimeZone.getDefault());
    /** The seed file names its fields in PascalCase, like the DTOs. */
    private static final ObjectMapper SEED = JSON.copy()
            .setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE);
    private static final Pattern WITH_ID = Pattern.compile("(/offeredpriceplans|/postpaidofferedpriceplans)/(\\d+)");

    // ------------------------------------------------------------------ state, as in seed.json

    public static class Seed {
        public int tokenSeconds, refreshTokenSeconds, smsCodeSeconds, tempPasswordSeconds;
        public int prolongDays, widgetRefreshRate;
        public float prolongFee, secondCurrencyRate;
        /** Levels per bar: Monetary in EUR, Calls in minutes, SMS in messages, Data in MB. */
        public Map<String, BalanceItem> thresholds;
        public List<Plan> plans;
        public List<Service> services;
        public List<Subscriber> subscribers;
        public List<Voucher> vouchers;
        public List<Offer> offers;
        /** Each text key with its texts in the languages, in this order. */
        public List<String> languages;
        public Map<String, List<String>> texts;
    }

    public static class Subscriber {
        public String msisdn, password, ip, language = "lv", billingLanguage = "lv";
        public boolean registered, subscribed;
        public Profile profile = new Profile();
        public float balance;
        public int balanceDays;
        public long dataUsedToday;
        public Date simActivationDate;
        public List<OwnPlan> plans = new ArrayList<>();
        public List<Bucket> buckets = new ArrayList<>();
        /** Service id to state; a service not named here is off. */
        public Map<Integer, Boolean> services = new HashMap<>();
        public Set<String> gcmTokens = new HashSet<>();
        Date balanceExpires;
        String tempPassword, smsCode;
        long tempPasswordUntil, smsCodeUntil;
        final List<String> sms = new ArrayList<>();
    }

    /** Named as in GetUserProfileData. */
    public static class Profile {
        public String name = "", lastName = "", email = "";
        public Date birthday;
        public boolean isNewsletterSubscribed, isAutoLoginSubscribed = true;
    }

    public static class OwnPlan {
        public int id, days;
        public boolean recurring;
        Date validUntil;
    }

    /** Texts given as {"lv":..,"ru":..,"en":..} are shown in the request's language. */
    public static class Bucket {
        public Object bucketName, bucketDescription, bucketLegalText;
        public String bucketType;
        public BigDecimal bucketBalance;
        public int bucketPriority, days;
        Date expires;
    }

    public static class Plan {
        public int id, days;
        public String name, type, category, postpaidPlanUrl;
        /** Whether it may be ordered (or switched) as recurring; a price plan always may. */
        public boolean recurring;
        public Float price;
        public Object description, orderDescription;
        public Integer orderNr;
        /** Buckets an order adds, valid as long as the plan. */
        public List<Bucket> buckets = new ArrayList<>();
    }

    public static class Service {
        public int serviceId;
        public Object name, description;
        public boolean editable;
    }

    public static class Voucher {
        public String code;
        public float amount;
        public int days;
        public boolean used;
    }

    public static class Offer {
        public String offeringId, msisdn, reaction;
        public List<Action> actions = new ArrayList<>();
    }

    /** An action with a pricePlanId orders that plan. */
    public static class Action {
        public String offeringActionId, offeringActionName;
        public Integer pricePlanId;
    }

    static class Token {
        String access, refresh, msisdn, scope;
        long until, refreshUntil;
    }

    /** An answer with an error status and a ServiceError body. */
    static class Fail extends RuntimeException {
        final int status;
        final String error, key, description;

        Fail(int status, String error, String key) {
            this(status, error, key, null);
        }

        /** description: the text to show, instead of the key's text. */
        Fail(int status, String error, String key, String description) {
            this.status = status;
            this.error = error;
            this.key = key;
            this.description = description;
        }
    }

    static class Request {
        String method, path, body, lang, ip, auth;
        Map<String, String> query;
    }

    private final Seed s;
    /** Language to key to text. */
    private final Map<String, Map<String, String>> texts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Date textsChanged = new Date();
    private final Random random = new Random();
    private final HttpServer http;

    // ------------------------------------------------------------------ start, stop, test hooks

    public static void main(String[] args) throws IOException {
        start(Integer.getInteger("rest.port", 8089));
    }

    public static RestServer start(int port) throws IOException {
        return new RestServer(port, new File(System.getProperty("rest.seed", "stubs/restserver/seed.json")));
    }

    private RestServer(int port, File seed) throws IOException {
        s = SEED.readValue(seed, Seed.class);
        for (int i = 0; i < s.languages.size(); i++) {
            Map<String, String> language = new HashMap<>();
            for (Map.Entry<String, List<String>> text : s.texts.entrySet()) {
                language.put(text.getKey(), text.getValue().get(i));
            }
            texts.put(s.languages.get(i), language);
        }
        long now = System.currentTimeMillis();
        for (Subscriber u : s.subscribers) {
            u.balanceExpires = new Date(now + u.balanceDays * DAY);
            for (OwnPlan p : u.plans) {
                p.validUntil = new Date(now + p.days * DAY);
            }
            for (Bucket b : u.buckets) {
                b.expires = new Date(now + b.days * DAY);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        log("listening on http://localhost:" + getPort() + ", seed " + seed);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Lets every access token run out, so the next call answers "invalid_token". */
    public synchronized void expireTokens() {
        for (Token t : tokens.values()) {
            t.until = 0;
        }
    }

    /** Gives the subscriber the network address (null: none); no one else keeps it. */
    public synchronized void setSubscriberIp(String msisdn, String ip) {
        for (Subscriber u : s.subscribers) {
            if (ip != null && ip.equals(u.ip)) {
                u.ip = null;
            }
        }
        byMsisdn(msisdn).ip = ip;
    }

    /** The subscriber's state, for tests to read. */
    public synchronized Subscriber subscriber(String msisdn) {
        return byMsisdn(msisdn);
    }

    /** The action id the offer was answered with, or null; for tests to read. */
    public synchronized String offerReaction(String offeringId) {
        return s.offers.stream().filter(o -> o.offeringId.equals(offeringId)).findFirst().orElseThrow().reaction;
    }

    /** The text of the last SMS "sent" to the number, or null. */
    public synchronized String lastSms(String msisdn) {
        List<String> sms = byMsisdn(msisdn).sms;
        return sms.isEmpty() ? null : sms.get(sms.size() - 1);
    }

    // ------------------------------------------------------------------ HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        r.query = decode(ex.getRequestURI().getRawQuery());
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        r.auth = ex.getRequestHeaders().getFirst("Authorization");
        r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String lang = ex.getRequestHeaders().getFirst("Accept-Language");
        lang = lang == null || lang.length() < 2 ? "" : lang.substring(0, 2).toLowerCase();
        r.lang = texts.containsKey(lang) ? lang : "lv";

        int status = 200;
        Object answer;
        try {
            answer = route(r);
        } catch (Fail f) {
            status = f.status;
            answer = error(r, f);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            status = 400;
            answer = error(r, new Fail(400, "invalid_request", "general_errormsg"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(r, new Fail(500, "server_error", "general_errormsg"));
        }
        byte[] out = JSON.writeValueAsBytes(answer == null ? new HashMap<>() : answer);
        log(r.method + " " + ex.getRequestURI() + " from " + r.ip + " -> " + status
                + (status >= 400 ? " " + new String(out, StandardCharsets.UTF_8) : ""));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Map<String, String> error(Request r, Fail f) {
        Map<String, String> e = new LinkedHashMap<>();
        e.put("error", f.error);
        e.put("error_description", f.description != null ? f.description : text(r.lang, f.key));
        e.put("MessageKey", f.key);
        return e;
    }

    private Object route(Request r) throws IOException {
        Matcher withId = WITH_ID.matcher(r.path);
        Integer id = withId.matches() ? Integer.valueOf(withId.group(2)) : null;
        return switch (r.method + " " + (id != null ? withId.group(1) : r.path)) {
            case "POST /Auth" -> auth(r);
            case "GET /apptexts" -> appTexts(r);
            case "GET /getuserbyip" -> userByIp(r);
            case "POST /registeruser/startregistration" -> startRegistration(r);
            case "POST /startregistrationbyip" -> startRegistrationByIp(r);
            case "POST /registeruser/validatesmspassword" -> validateSmsPassword(r);
            case "POST /sendtemppassword" -> sendTempPassword(r);
            case "GET /getuserprofiledata" -> profile(user(r));
            case "POST /saveuserdata" -> saveUserData(user(r), body(r, SaveUserData.class));
            case "POST /applanguage" -> {
                user(r).language = body(r, SaveUserLanguage.class).getLanguage().name();
                yield null;
            }
            case "GET /getsummaryinfo" -> summary(user(r));
            case "GET /balanceprolongation" -> {
                BalanceProlongation prolongation = new BalanceProlongation();
                prolongation.setApplicableForProlongation(prolongable(user(r)));
                yield prolongation;
            }
            case "GET /v2/balancethresholds" -> thresholds(user(r), "true".equals(r.query.get("forwidget")));
            case "GET /usermultibucketbalance" -> buckets(user(r), r.lang);
            case "GET /accountinformation" -> accountInformation(user(r));
            case "POST /prolongbalance" -> prolong(user(r));
            case "POST /voucherrefill" -> refill(user(r), body(r, RefillWithVoucher.class));
            case "GET /userpriceplans" -> ownPlans(user(r));
            case "GET /offeredpriceplans" -> offers(r, false, id);
            case "GET /postpaidofferedpriceplans" -> offers(r, true, id);
            case "POST /userpriceplans" -> {
                Subscriber u = user(r);
                OrderPricePlanRequest order = body(r, OrderPricePlanRequest.class);
                order(u, order.getId(), Boolean.TRUE.equals(order.getRecurring()));
                yield new OrderPricePlanResponse();
            }
            case "POST /changepprecurring" -> changeRecurring(user(r), body(r, ChangePricePlanRecurring.class));
            case "GET /voiceuserservices" -> services(user(r), r.lang);
            case "POST /userservices" -> changeService(user(r), body(r, ServiceState.class));
            case "GET /getbillinglanguage" -> {
                BillingLanguage billingLanguage = new BillingLanguage();
                billingLanguage.setBillingLanguage(BillingLanguage.Language.valueOf(user(r).billingLanguage));
                yield billingLanguage;
            }
            case "POST /setbillinglanguage" -> {
                user(r).billingLanguage = body(r, BillingLanguage.class).getBillingLanguage().name();
                yield null;
            }
            case "POST /registergcmtoken" -> gcmToken(user(r), body(r, SendGCMToken.class).getGcmToken(), true);
            case "POST /unregistergcmtoken" -> gcmToken(user(r), body(r, SendGCMToken.class).getGcmToken(), false);
            case "POST /subscription" -> {
                user(r).subscribed = true;
                yield null;
            }
            case "POST /offeringreaction" -> react(user(r), body(r, RespondToOffering.class));
            default -> throw new Fail(404, "not_found", "notfound_errmsg");
        };
    }

    // ------------------------------------------------------------------ sign-in and registration

    private AuthResponse auth(Request r) {
        Map<String, String> f = decode(r.body);
        if (!ServiceConfig.CLIENT_IDENTIFIER.equals(f.get("client_id"))
                || !ServiceConfig.CLIENT_SECRET.equals(f.get("client_secret"))) {
            throw new Fail(401, "invalid_client", "general_errormsg");
        }
        String grant = f.get("grant_type");
        if ("refresh_token".equals(grant)) {
            Token old = refreshTokens.get(f.get("refresh_token"));
            if (old == null || old.refreshUntil < System.currentTimeMillis()) {
                throw new Fail(400, "invalid_grant", "tokenexpired_errmsg");
            }
            tokens.remove(old.access);
            return issue(old.msisdn, old.scope, old);
        }
        if (ServiceConfig.GrantType.clientCredentials.getValue().equals(grant)) {
            return issue(null, f.get("scope"), null);
        }
        if (!ServiceConfig.GrantType.password.getValue().equals(grant)) {
            throw new Fail(400, "unsupported_grant_type", "general_errormsg");
        }
        Subscriber u;
        if ("true".equals(f.get("authByIp"))) {
            u = byIp(r.ip);
            if (u == null || !u.registered) {
                throw new Fail(400, "invalid_grant", "unknownip_errmsg");
            }
            if (!u.profile.isAutoLoginSubscribed) {
                throw new Fail(400, "invalid_grant", "autologindisabled_errmsg", "Auth.WebApi.AutologinDisabled");
            }
        } else {
            u = byMsisdn(f.get("username"));
            String password = f.get("password");
            boolean temp = u != null && password != null && password.equals(u.tempPassword)
                    && u.tempPasswordUntil > System.currentTimeMillis();
            if (u == null || !u.registered || !temp && (password == null || !password.equals(u.password))) {
                throw new Fail(400, "invalid_grant", "wrongpassword_errmsg");
            }
            if (!temp) {
                u.tempPassword = null;
            }
        }
        return issue(u.msisdn, f.get("scope"), null);
    }

    /**
     * A user token (msisdn set) comes with a refresh token, which stays the same when refreshed
     * (refreshed: the token it was refreshed from); the app's own token has none.
     */
    private AuthResponse issue(String msisdn, String scope, Token refreshed) {
        Token t = new Token();
        t.access = newToken();
        t.msisdn = msisdn;
        t.scope = scope;
        t.until = System.currentTimeMillis() + s.tokenSeconds * 1000L;
        tokens.put(t.access, t);
        if (refreshed != null) {
            t.refresh = refreshed.refresh;
            t.refreshUntil = refreshed.refreshUntil;
            refreshTokens.put(t.refresh, t);
        } else if (msisdn != null) {
            t.refresh = newToken();
            t.refreshUntil = System.currentTimeMillis() + s.refreshTokenSeconds * 1000L;
            refreshTokens.put(t.refresh, t);
        }
        AuthResponse a = new AuthResponse();
        a.setAccessToken(t.access);
        a.setTokenType("bearer");
        a.setRefreshToken(t.refresh);
        a.setExpiresIn(s.tokenSeconds);
        a.setScope(scope);
        return a;
    }

    private String newToken() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + Long.toString(System.nanoTime(), 36);
    }

    /** Any valid token: the app's own or a user's. */
    private Token token(Request r) {
        Token t = r.auth == null ? null : tokens.get(r.auth.substring(r.auth.indexOf(' ') + 1));
        if (t == null || !r.auth.regionMatches(true, 0, "bearer ", 0, 7)) {
            throw new Fail(401, "invalid_token", "tokeninvalid_errmsg");
        }
        if (t.until < System.currentTimeMillis()) {
            throw new Fail(401, "invalid_token", "tokenexpired_errmsg");
        }
        return t;
    }

    private Subscriber user(Request r) {
        Token t = token(r);
        if (t.msisdn == null) {
            throw new Fail(403, "insufficient_scope", "general_errormsg");
        }
        return byMsisdn(t.msisdn);
    }

    private GetUserByIp userByIp(Request r) {
        token(r);
        Subscriber u = byIp(r.ip);
        GetUserByIp answer = new GetUserByIp();
        if (u != null) {
            answer.setMsisdn(u.msisdn);
            answer.setRegistered(u.registered);
        }
        return answer;
    }

    /** Any subscriber may (re)register: an SMS code is sent, and validating it signs them up. */
    private Object startRegistration(Request r) throws IOException {
        token(r);
        Subscriber u = known(body(r, StartRegistration.class).getMsisdn());
        u.smsCode = String.format("%06d", random.nextInt(1000000));
        u.smsCodeUntil = System.currentTimeMillis() + s.smsCodeSeconds * 1000L;
        sms(u, "sms_registrationcode", u.smsCode);
        return null;
    }

    /** The network vouches for the number: the subscriber at this address is signed up at once. */
    private Object startRegistrationByIp(Request r) {
        token(r);
        Subscriber u = byIp(r.ip);
        if (u == null) {
            throw new Fail(400, "unknown_ip", "unknownip_errmsg");
        }
        u.registered = true;
        sms(u, "sms_registeredbyip", u.msisdn);
        return null;
    }

    /** A right code signs the subscriber up, and stays valid as a temporary password. */
    private Object validateSmsPassword(Request r) throws IOException {
        token(r);
        ValidateTempPassword v = body(r, ValidateTempPassword.class);
        Subscriber u = byMsisdn(v.getMsisdn());
        if (u == null || u.smsCode == null || !u.smsCode.equals(v.getPassword())
                || u.smsCodeUntil < System.currentTimeMillis()) {
            throw new Fail(400, "invalid_code", "registrationcode_incorrect_errormsg");
        }
        u.registered = true;
        u.smsCode = null;
        u.tempPassword = v.getPassword();
        u.tempPasswordUntil = System.currentTimeMillis() + s.tempPasswordSeconds * 1000L;
        return null;
    }

    private Object sendTempPassword(Request r) throws IOException {
        token(r);
        Subscriber u = known(body(r, SendTempPassword.class).getMsisdn());
        if (!u.registered) {
            throw new Fail(400, "not_registered", "notregistered_errmsg");
        }
        u.tempPassword = "pw" + String.format("%04d", random.nextInt(10000));
        u.tempPasswordUntil = System.currentTimeMillis() + s.tempPasswordSeconds * 1000L;
        sms(u, "sms_temppassword", u.tempPassword);
        return null;
    }

    /** HasPassword: any password to log in with; IsPasswordPermanent: no temporary one pending. */
    private GetUserProfileData profile(Subscriber u) {
        GetUserProfileData p = SEED.convertValue(u.profile, GetUserProfileData.class);
        p.setHasPassword(u.password != null || u.tempPassword != null);
        p.setPasswordPermanent(u.tempPassword == null);
        return p;
    }

    /** Null fields are left as they are; a new password needs the old (or temporary) one. */
    private Object saveUserData(Subscriber u, SaveUserData d) {
        String newPassword = d.getNewPassword();
        if (newPassword != null && !newPassword.isEmpty()) {
            String old = d.getOldPassword();
            if ((u.password != null || u.tempPassword != null)
                    && (old == null || !old.equals(u.password) && !old.equals(u.tempPassword))) {
                throw new Fail(400, "invalid_password", "oldpasswordwrong_errmsg");
            }
            if (newPassword.length() < 6 || !newPassword.matches(".*[a-zA-Z].*") || !newPassword.matches(".*[0-9].*")) {
                throw new Fail(400, "weak_password", "passwordnotsecure_errormsg");
            }
            u.password = newPassword;
            u.tempPassword = null;
        }
        Profile p = u.profile;
        p.name = d.getName() != null ? d.getName() : p.name;
        p.lastName = d.getLastName() != null ? d.getLastName() : p.lastName;
        p.email = d.getEmail() != null ? d.getEmail() : p.email;
        p.birthday = d.getBirthday() != null ? d.getBirthday() : p.birthday;
        p.isNewsletterSubscribed = d.getIsNewsletterSubscribed() != null ? d.getIsNewsletterSubscribed() : p.isNewsletterSubscribed;
        p.isAutoLoginSubscribed = d.getIsAutoLoginSubscribed() != null ? d.getIsAutoLoginSubscribed() : p.isAutoLoginSubscribed;
        return null;
    }

    /** All texts of each language when they changed after "lastdownload", else none. */
    private AppTextsResponse appTexts(Request r) {
        Date last = new Date(0);
        try {
            last = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(r.query.get("lastdownload"));
        } catch (Exception e) {
            // no or unreadable time: everything
        }
        AppTextsResponse answer = new AppTextsResponse();
        for (Map.Entry<String, Map<String, String>> language : texts.entrySet()) {
            answer.put(language.getKey(), textsChanged.after(last) ? new HashMap<>(language.getValue()) : new HashMap<>());
        }
        return answer;
    }

    // ------------------------------------------------------------------ balance

    private GetSummaryInfo summary(Subscriber u) {
        GetSummaryInfo i = new GetSummaryInfo();
        i.setBalance(u.balance);
        i.setBalanceSecondCurrency(u.balance * s.secondCurrencyRate);
        i.setBalanceExpirationDate(u.balanceExpires);
        i.setSimActivationDate(u.simActivationDate);
        i.setDataUsedToday(java.math.BigInteger.valueOf(u.dataUsedToday));
        List<PricePlan> plans = new ArrayList<>();
        for (OwnPlan o : activePlans(u)) {
            plans.add(fill(new PricePlan(), o));
        }
        i.setPricePlanList(plans);
        return i;
    }

    private GetAccountBalanceInfo accountInformation(Subscriber u) {
        GetAccountBalanceInfo i = new GetAccountBalanceInfo();
        i.setBalance(u.balance);
        i.setBalanceSecondCurrency(u.balance * s.secondCurrencyRate);
        i.setBalanceExpirationDate(u.balanceExpires);
        return i;
    }

    /** Enough money for the fee, and the balance runs out within the prolongation period. */
    private boolean prolongable(Subscriber u) {
        return u.balance >= s.prolongFee
                && u.balanceExpires.getTime() < System.currentTimeMillis() + s.prolongDays * DAY;
    }

    private Object prolong(Subscriber u) {
        if (!prolongable(u)) {
            throw new Fail(400, "not_applicable", "prolongnotapplicable_errmsg");
        }
        u.balance -= s.prolongFee;
        u.balanceExpires = later(u.balanceExpires, s.prolongDays);
        return null;
    }

    private Object refill(Subscriber u, RefillWithVoucher refill) {
        Voucher v = s.vouchers.stream().filter(each -> each.code.equals(refill.getVoucherCode())).findFirst().orElse(null);
        if (v == null) {
            throw new Fail(400, "invalid_voucher", "voucherinvalid_errmsg");
        }
        if (v.used) {
            throw new Fail(400, "used_voucher", "voucherused_errmsg");
        }
        v.used = true;
        u.balance += v.amount;
        Date until = new Date(System.currentTimeMillis() + v.days * DAY);
        u.balanceExpires = until.after(u.balanceExpires) ? until : u.balanceExpires;
        return null;
    }

    private BalanceThresholdsResponse thresholds(Subscriber u, boolean forWidget) {
        float seconds = 0, sms = 0, mb = 0;
        for (Bucket b : activeBuckets(u)) {
            float value = b.bucketBalance.floatValue();
            seconds += "SECONDS".equals(b.bucketType) ? value : 0;
            sms += "SMS".equals(b.bucketType) ? value : 0;
            mb += "MB".equals(b.bucketType) ? value : 0;
        }
        BalanceThresholdsResponse t = new BalanceThresholdsResponse();
        t.setMonetary(level("Monetary", u.balance));
        t.getMonetary().setActualSecondCurrency(u.balance * s.secondCurrencyRate);
        t.setCalls(level("Calls", seconds / 60));
        t.setSms(level("SMS", sms));
        t.setData(level("Data", mb));
        if (forWidget) {
            t.setOtherParameters(new OtherParameters());
            t.getOtherParameters().setWidgetRefreshRate(s.widgetRefreshRate);
        }
        return t;
    }

    private BalanceItem level(String kind, float actual) {
        BalanceItem i = JSON.convertValue(s.thresholds.get(kind), BalanceItem.class);
        i.setActual(actual);
        return i;
    }

    private List<BalanceBucket> buckets(Subscriber u, String lang) {
        List<BalanceBucket> list = new ArrayList<>();
        for (Bucket b : activeBuckets(u)) {
            BalanceBucket d = new BalanceBucket();
            d.setBucketName(loc(b.bucketName, lang));
            d.setBucketBalance(b.bucketBalance);
            d.setBucketType(b.bucketType);
            d.setBucketExpirationDate(b.expires);
            d.setBucketDescription(loc(b.bucketDescription, lang));
            d.setBucketLegalText(loc(b.bucketLegalText, lang));
            d.setBucketPriority(b.bucketPriority);
            list.add(d);
        }
        list.sort(Comparator.comparingInt(BalanceBucket::getBucketPriority));
        return list;
    }

    private List<Bucket> activeBuckets(Subscriber u) {
        return u.buckets.stream().filter(b -> b.expires.after(new Date()) && b.bucketBalance.signum() > 0).toList();
    }

    // ------------------------------------------------------------------ price plans

    private List<OwnPlan> activePlans(Subscriber u) {
        return u.plans.stream().filter(o -> o.validUntil.after(new Date())).toList();
    }

    private <T extends PricePlan> T fill(T d, OwnPlan o) {
        Plan p = plan(o.id);
        d.setId(p.id);
        d.setName(p.name);
        d.setType(p.type);
        d.setCategory(p.category);
        d.setValidUntil(o.validUntil);
        d.setIsRecurring(o.recurring);
        return d;
    }

    private GetPricePlanList ownPlans(Subscriber u) {
        GetPricePlanList list = new GetPricePlanList();
        for (OwnPlan o : activePlans(u)) {
            PricePlanInList d = fill(new PricePlanInList(), o);
            Float price = plan(o.id).price;
            d.setPrice(price);
            d.setPriceSecondCurrency(price == null ? null : price * s.secondCurrencyRate);
            list.add(d);
        }
        return list;
    }

    /** Every offer of one kind (postpaid or not), or the one with the id. */
    private OfferedPricePlanListResponse offers(Request r, boolean postpaid, Integer id) {
        user(r);
        String lang = r.lang;
        OfferedPricePlanListResponse list = new OfferedPricePlanListResponse();
        for (Plan p : s.plans) {
            if ("postpaid".equals(p.type) == postpaid && (id == null || id == p.id)) {
                OfferedPricePlan d = new OfferedPricePlan();
                d.setId(p.id);
                d.setName(p.name);
                d.setType(p.type);
                d.setCategory(p.category);
                d.setIsRecurring(p.recurring);
                d.setPrice(p.price);
                d.setPriceSecondCurrency(p.price == null ? null : p.price * s.secondCurrencyRate);
                d.setDescription(loc(p.description, lang));
                d.setOrderDescription(loc(p.orderDescription, lang));
                d.setOrderNr(p.orderNr);
                d.setPostpaidPlanURL(p.postpaidPlanUrl);
                list.add(d);
            }
        }
        if (id != null && list.isEmpty()) {
            throw new Fail(404, "not_found", "notfound_errmsg");
        }
        return list;
    }

    /**
     * Pays the price from the balance; a price plan replaces the current one, an owned plan is
     * prolonged, and the plan's buckets are added.
     */
    private void order(Subscriber u, int id, boolean recurring) {
        Plan p = plan(id);
        if ("postpaid".equals(p.type)) {
            throw new Fail(400, "postpaid_plan", "postpaidorder_errmsg");
        }
        float price = p.price == null ? 0 : p.price;
        if (u.balance < price) {
            throw new Fail(400, "insufficient_balance", "insufficientbalance_errmsg");
        }
        u.balance -= price;
        if ("priceplan".equals(p.category)) {
            u.plans.removeIf(o -> o.id != id && "priceplan".equals(plan(o.id).category));
        }
        OwnPlan own = own(u, id);
        if (own == null) {
            own = new OwnPlan();
            own.id = id;
            own.validUntil = new Date();
            u.plans.add(own);
        }
        own.validUntil = later(own.validUntil, p.days);
        own.recurring = recurring && recurrable(p);
        for (Bucket template : p.buckets) {
            Bucket b = SEED.convertValue(template, Bucket.class);
            b.expires = own.validUntil;
            u.buckets.add(b);
        }
    }

    private Object changeRecurring(Subscriber u, ChangePricePlanRecurring change) {
        OwnPlan own = own(u, change.getId());
        if (own == null) {
            throw new Fail(404, "not_found", "notfound_errmsg");
        }
        if (change.getRecurring() && !recurrable(plan(own.id))) {
            throw new Fail(400, "not_recurrable", "notrecurrable_errmsg");
        }
        own.recurring = change.getRecurring();
        return null;
    }

    private boolean recurrable(Plan p) {
        return p.recurring || "priceplan".equals(p.category);
    }

    private OwnPlan own(Subscriber u, int id) {
        return activePlans(u).stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    private Plan plan(int id) {
        return s.plans.stream().filter(p -> p.id == id).findFirst()
                .orElseThrow(() -> new Fail(404, "not_found", "notfound_errmsg"));
    }

    // ------------------------------------------------------------------ services, offers

    private ServiceList services(Subscriber u, String lang) {
        ServiceList list = new ServiceList();
        for (Service service : s.services) {
            ServiceItem i = new ServiceItem();
            i.setServiceId(service.serviceId);
            i.setName(loc(service.name, lang));
            i.setDescription(loc(service.description, lang));
            i.setIsActive(Boolean.TRUE.equals(u.services.get(service.serviceId)));
            i.setIsEditable(service.editable);
            list.add(i);
        }
        return list;
    }

    private Object changeService(Subscriber u, ServiceState state) {
        for (Service service : s.services) {
            if (service.serviceId == state.getServiceId()) {
                if (!service.editable) {
                    throw new Fail(400, "not_editable", "servicenoteditable_errmsg");
                }
                u.services.put(service.serviceId, state.getServiceState());
                return null;
            }
        }
        throw new Fail(404, "not_found", "notfound_errmsg");
    }

    private Object gcmToken(Subscriber u, String token, boolean register) {
        if (token == null || token.isEmpty()) {
            throw new Fail(400, "invalid_request", "general_errormsg");
        }
        if (register) {
            u.gcmTokens.add(token);
        } else {
            u.gcmTokens.remove(token);
        }
        return null;
    }

    /** An offer takes one answer; an action with a plan orders it. */
    private Object react(Subscriber u, RespondToOffering reaction) {
        for (Offer offer : s.offers) {
            if (offer.offeringId.equals(reaction.getOfferingId()) && offer.msisdn.equals(u.msisdn)) {
                if (offer.reaction != null) {
                    throw new Fail(400, "offering_expired", "notifications_offering_expired");
                }
                for (Action action : offer.actions) {
                    if (action.offeringActionId.equals(reaction.getOfferingActionId())) {
                        if (action.pricePlanId != null) {
                            order(u, action.pricePlanId, false);
                        }
                        offer.reaction = action.offeringActionId;
                        return null;
                    }
                }
                throw new Fail(400, "invalid_action", "general_errormsg");
            }
        }
        throw new Fail(404, "offering_expired", "notifications_offering_expired");
    }

    // ------------------------------------------------------------------ helpers

    private Subscriber byMsisdn(String msisdn) {
        return s.subscribers.stream().filter(u -> u.msisdn.equals(msisdn)).findFirst().orElse(null);
    }

    private Subscriber byIp(String ip) {
        return s.subscribers.stream().filter(u -> ip.equals(u.ip)).findFirst().orElse(null);
    }

    /** A subscriber of this operator, registered or not. */
    private Subscriber known(String msisdn) {
        Subscriber u = byMsisdn(msisdn);
        if (u == null) {
            throw new Fail(400, "unknown_msisdn", "unknownmsisdn_errmsg");
        }
        return u;
    }

    private <T> T body(Request r, Class<T> type) throws IOException {
        T body = r.body.isEmpty() ? null : JSON.readValue(r.body, type);
        if (body == null) {
            throw new Fail(400, "invalid_request", "general_errormsg");
        }
        return body;
    }

    /** The SMS is kept and printed, in the subscriber's language. */
    private void sms(Subscriber u, String key, String value) {
        String text = text(u.language, key).replace("{0}", value);
        u.sms.add(text);
        log("SMS to " + u.msisdn + ": " + text);
    }

    private String text(String lang, String key) {
        Map<String, String> language = texts.get(lang);
        String text = language == null ? null : language.get(key);
        return text != null ? text : key;
    }

    private static String loc(Object value, String lang) {
        if (value instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) value;
            return String.valueOf(texts.containsKey(lang) ? texts.get(lang) : texts.get("lv"));
        }
        return value == null ? null : value.toString();
    }

    /** days after the later of the date and now. */
    private static Date later(Date date, int days) {
        return new Date(Math.max(date.getTime(), System.currentTimeMillis()) + days * DAY);
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void log(String line) {
        System.out.println("[REST stand-in] " + line);
    }
}
