/*
 * Answers requests under /api/ by lowercasing the second and third path segments into a key and
 * switching on it, reading and changing the shared State that StandInServer holds. Before the
 * switch it checks credentials: either of the two fixed pairs in APP_PAIRS, or a stored account's
 * e-mail with its password or that password prefixed "fb:", lets a request through. Only four keys
 * are served without either, and anything else fails with 401. A Ctx built for each request
 * resolves the account or package an endpoint acts on, preferring the signed-in user and otherwise
 * taking ids from the path or body. Charges on a stored payment method succeed only while the
 * server's paid flag is set, and the package-private completeCall, incomingCall and addSms methods
 * add call and SMS records from outside the API.
 */
package com.tallerex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.tallerex.standin.StandInServer.Fail;
import com.tallerex.standin.StandInServer.Reply;
import com.tallerex.standin.StandInServer.Req;
import com.tallerex.standin.State.Account;
import com.tallerex.standin.State.Pkg;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.tallerex.standin.State.digits;
import static com.tallerex.standin.State.str;

/** The endpoints under /api/, computed from the stand-in's state. */
class Api {
    private static final String[][] APP_PAIRS = {{"<api-user>", "<api-password>"}, {"YOUR_API_LOGIN", "YOUR_API_PASSWORD"}};
    private final StandInServer server;

    Api(StandInServer server) {
        this.server = server;
    }

    private State st() {
        return server.state;
    }

    Object call(Req r) throws Exception {
        String k = (r.seg(1) + "/" + r.seg(2)).toLowerCase(Locale.ROOT);
        boolean app = r.auth != null && (Arrays.equals(r.auth, APP_PAIRS[0]) || Arrays.equals(r.auth, APP_PAIRS[1]));
        Account user = null;
        if (r.auth != null && !app) {
            Account a = st().account(r.auth[0]);
            if (a != null && a.email.equalsIgnoreCase(r.auth[0]) && passwordMatches(a, r.auth[1])) user = a;
        }
        boolean open = k.equals("users/login") || k.equals("utils/ip2location") || k.equals("account/getavailableclitosend_balance")
                || k.equals("utils/getsupporteddestinations");
        if (!open && !app && user == null) throw new Fail(401, 13, "Unauthorized");
        Ctx c = new Ctx(r, user);
        switch (k) {
            // accounts and sign-in
            case "users/login": {
                Account a = st().account(r.seg(3));
                if (a == null || !a.email.equalsIgnoreCase(r.seg(3))) throw new Fail(404, 13, "User does not exist");
                if (!passwordMatches(a, r.seg(4))) throw new Fail(401, 33, "Wrong e-mail or password");
                return obj("HashedPassword", sha256(a.password), "Verified", a.verified, "AccountId", a.accountId);
            }
            case "users/registeruser": {
                String email = r.s("EmailAddress").trim();
                if (!email.contains("@") || r.s("Password").isEmpty()) throw new Fail(400, 12, "An e-mail address and a password are required");
                if (st().account(email) != null) throw new Fail(409, 11, "User already exists");
                Account a = st().newAccount(email, r.s("Password"), r.s("FirstName"), r.s("LastName"));
                String cur = r.s("CurrencyCode").isEmpty() ? r.s("Currency") : r.s("CurrencyCode");
                if (!cur.isEmpty()) a.currency = cur;
                a.language = r.s("UserLanguage");
                JsonObject home = st().country(ipCountry(r.ip));
                if (home != null) a.accessNumber = st().bestAccessNumber(str(home, "iso3"));
                for (State.Code x : st().codes)
                    if (x.kind.equals("signup") && x.used && x.accountId.isEmpty()) {
                        x.accountId = a.accountId;
                        a.verified = true;
                        a.phone = x.phone;
                    }
                return obj("AccountId", a.accountId);
            }
            case "utils/sendsmsverification":
            case "utils/sendverificationcall": {
                boolean call = k.endsWith("call");
                String phone = call ? phoneOf(r.seg(4), r.seg(3)) : phoneOf(r.seg(3), r.seg(4));
                if (phone.length() < 6) throw new Fail(400, 12, "Invalid phone number");
                server.sendCode(phone, "signup", "", call);
                return new JsonPrimitive(call ? "Calling" : "Sent");
            }
            case "utils/verifysmscode": {
                State.Code code = null;
                for (State.Code x : st().codes)
                    if (x.kind.equals("signup") && !x.used && x.code.equals(r.seg(4).trim()) && x.phone.startsWith(digits(r.seg(3)))) code = x;
                if (code == null) throw new Fail(400, 12, "Wrong verification code");
                code.used = true;
                return "";
            }
            case "account/getuserbyusername": {
                Account a = st().account(r.seg(3));
                if (a == null || (user != null && user != a)) throw new Fail(404, 13, "User does not exist");
                return userInfo(a);
            }
            case "users/updateusername": {
                Account a = c.account("UserName");
                a.firstName = r.s("FirstName");
                a.lastName = r.s("LastName");
                return "";
            }
            case "users/updateuseremail": {
                Account a = c.account("UserName");
                String email = r.s("EmailAddress").trim();
                if (!email.contains("@")) throw new Fail(400, 12, "Invalid e-mail address");
                Account other = st().account(email);
                if (other != null && other != a) throw new Fail(409, 11, "User already exists");
                a.email = email;
                return "";
            }
            case "users/updateuserpassword": {
                Account a = c.account("UserName");
                if (r.s("Password").length() < 6) throw new Fail(400, 12, "The password is too short");
                a.password = r.s("Password");
                return "";
            }
            case "account/setuserhomecountry": {
                Account a = c.account();
                String iso2 = r.s("iso2").toUpperCase(Locale.ROOT);
                JsonObject country = st().country(iso2);
                if (!iso2.equals("0") && country == null) throw new Fail(400, 12, "Unknown country");
                a.homeCountry = country == null ? "0" : str(country, "iso2");
                return "";
            }
            case "users/updateuser": {
                Account a = c.account("accountid");
                Account referrer = st().account(r.s("refid"));
                if (a.refId.isEmpty() && referrer != null && referrer != a) {
                    a.balance += num(st().appParams.get("AffiliateUserCreditAmount"));
                    referrer.balance += num(st().appParams.get("AffiliateUserRewordAmount"));
                }
                if (a.refId.isEmpty()) a.refId = r.s("refid");
                return "";
            }
            case "users/updatedevicetoken": {
                Account a = c.account("accountId");
                a.deviceToken = r.s("deviceToken");
                if (!r.s("language").isEmpty()) a.language = r.s("language");
                return "";
            }
            case "users/insertusermarketingdata":
                st().marketing.add(r.text());
                return "";
            case "account/getaccountcredit":
                return obj("CurrentCredit", money(c.account().balance));

            // access numbers, caller ids and SIM authorization
            case "utils/getaccessnumberforregion": {
                JsonArray out = new JsonArray();
                String region = r.seg(3);
                for (JsonElement e : st().list("accessNumbers")) {
                    JsonObject n = e.getAsJsonObject(), country = st().country(str(n, "iso3"));
                    if (region.equalsIgnoreCase("ALL") || region.equalsIgnoreCase(str(n, "region")) || region.equalsIgnoreCase(str(country, "iso2"))
                            || region.equalsIgnoreCase(str(country, "iso3"))) out.add(accessJson(n, country));
                }
                return out;
            }
            case "account/setaccountcustomaccessnumber": {
                Account a = c.account("AccountId");
                String number = digits(r.s("CustomNumber"));
                boolean known = false;
                for (JsonElement e : st().list("accessNumbers")) known |= str(e.getAsJsonObject(), "short").equals(number);
                if (!known) throw new Fail(400, 12, "This access number is not available");
                a.accessNumber = number;
                a.accessSelectionType = r.s("SelectionType").isEmpty() ? "0" : r.s("SelectionType");
                return accessNumberJson(a);
            }
            case "account/getavailableclitosend_balance": {
                Account a = st().account(r.seg(3));
                if (a == null) throw new Fail(404, 13, "User does not exist");
                JsonArray out = new JsonArray();
                for (Pkg p : st().packagesOf(a))
                    if ("Enable".equals(p.status)) out.add(cliJson(p.id, p.did, p.lineName.isEmpty() ? p.name : p.lineName, p.didIso3));
                if (r.seg(4).equalsIgnoreCase("true"))
                    for (String[] cli : a.authorizedClis) out.add(cliJson("A" + cli[0], cli[0], "Authorized number", cli[1]));
                return out;
            }
            case "account/getaccountcallerid":
                return obj("OverrideNumber", c.accountAt(r.seg(3)).callerIdOverride);
            case "account/updateaccountcallerid": {
                Account a = c.account("AccountId");
                String n = r.s("OverrideNumber");
                if (!n.isEmpty() && !n.equals("1") && !n.equalsIgnoreCase("Blocked") && !ownsNumber(a, n))
                    throw new Fail(400, 12, "This number can't be used as caller ID");
                a.callerIdOverride = n;
                return "";
            }
            case "utils/sendsmsauthorization": {
                Account a = c.account();
                String phone = digits(r.seg(3));
                if (phone.length() < 6) throw new Fail(400, 12, "Invalid phone number");
                server.sendCode(phone, "auth", a.accountId, false);
                return new JsonPrimitive("Sent");
            }
            case "utils/auothorizesmscode": {
                Account a = c.account();
                String phone = digits(r.seg(3));
                State.Code code = null;
                for (State.Code x : st().codes)
                    if (x.kind.equals("auth") && !x.used && x.accountId.equals(a.accountId) && x.phone.equals(phone)) code = x;
                if (code == null || !code.code.equals(r.seg(4).trim())) throw new Fail(400, 12, "Wrong verification code");
                code.used = true;
                a.authorizedClis.removeIf(x -> x[0].equals(phone));
                a.authorizedClis.add(new String[]{phone, st().iso3Of(phone)});
                return "";
            }
            case "utils/getauthorizedclis": {
                JsonArray out = new JsonArray();
                for (String[] cli : c.account().authorizedClis) out.add(obj("CallerID", cli[0], "Iso3", cli[1]));
                return out;
            }
            case "account/setusershortdialingoptions":
                c.account().alwaysDtmf = r.json().has("DTMFOption") && r.json().get("DTMFOption").getAsBoolean();
                return "";
            case "call/getauthenticatedcallerid": {
                Account a = c.account();
                if (a.authForced && !a.authNumber.isEmpty()) return obj("CallerID", a.authNumber, "Iso3", st().iso3Of(a.authNumber));
                String device = r.s("deviceId");
                if (!device.isEmpty() && device.equals(a.deviceToken) && !a.authorizedClis.isEmpty()) {
                    String[] cli = a.authorizedClis.get(a.authorizedClis.size() - 1);
                    return obj("CallerID", cli[0], "Iso3", cli[1]);
                }
                return obj("CallerID", "no callerid", "Iso3", "");
            }
            case "utils/applicationuserlog":
                st().userLogs.add(c.account().accountId + " " + r.text());
                return "";
            case "call/clearauthenticatedcalleridoverride":
                c.account().authForced = false;
                return "";

            // calls
            case "call/initiateoutgoingcallrequest_v2": {
                Account a = c.account();
                String dest = digits(r.s("destination")), cli = r.s("sendcli"), err = "";
                if (dest.length() < 6 || st().rate(dest) == null) err = "Calls to this destination are not supported";
                else if (a.balance <= 0) err = "Your balance is too low for this call";
                else if (!cli.isEmpty() && !cli.equals("1") && !cli.equalsIgnoreCase("anonymous")
                        && !cli.equalsIgnoreCase(st().appParams.get("HUB_BlockedCallerIdString")) && !ownsNumber(a, cli))
                    err = "This caller ID is not allowed";
                String id = "";
                if (err.isEmpty()) {
                    State.CallRequest q = new State.CallRequest();
                    q.id = 10 + st().callRequests.size() * 7 % 99990;
                    q.accountId = a.accountId;
                    q.destination = dest;
                    q.sendCli = cli.isEmpty() ? a.callerIdOverride : cli;
                    q.callerId = digits(r.s("CurrentCallerID"));
                    q.type = r.s("CallType");
                    st().callRequests.add(q);
                    id = String.valueOf(q.id);
                }
                return obj("Error", err, "RequestId", id);
            }
            case "call/incomingcallinquiry": {
                Account a = c.accountAt(r.seg(3));
                String number = digits(r.seg(4));
                for (int i = st().calls.size() - 1; i >= 0; i--) {
                    State.CallRow row = st().calls.get(i);
                    if (row.incoming && row.accountId.equals(a.accountId) && (row.source.equals(number) || row.did.equals(number))) {
                        Pkg p = st().pkgByDid(row.did);
                        return obj("DIDNumber", row.did, "LineName", p == null ? "" : p.lineName, "OriginalCli", row.source);
                    }
                }
                throw new Fail(404, 12, "No call from this number");
            }
            case "account/getcallsforuser": {
                Account a = c.accountAt(r.seg(3));
                List<State.CallRow> mine = new ArrayList<>();
                for (State.CallRow row : st().calls) if (row.accountId.equals(a.accountId)) mine.add(0, row);
                int from = Math.max(0, (int) num(r.seg(4)));
                JsonArray out = new JsonArray();
                for (int i = from; i < Math.min(mine.size(), from + 10); i++) out.add(callJson(mine.get(i), a));
                return out;
            }
            case "account/removecallsfromuserhistory": {
                Account a = c.account();
                String id = r.s("callid");
                if (!st().calls.removeIf(row -> row.accountId.equals(a.accountId) && (id.equalsIgnoreCase("all") || row.id.equals(id))) && !id.equalsIgnoreCase("all"))
                    throw new Fail(404, 12, "No such call");
                return "";
            }
            case "utils/getcallpricebyprefix":
                return obj("PriceExact_USD", price(rate(r.seg(3)).get("callthrough").getAsDouble()));
            case "utils/getcallpricesbyprefix": {
                JsonObject dest = rate(r.seg(3)), leg = rate(r.seg(4));
                return obj("Callthrough", obj("PriceExact_USD", price(dest.get("callthrough").getAsDouble())),
                        "Callback", obj("PriceExact_USD", price(dest.get("callback").getAsDouble() + leg.get("callback").getAsDouble())));
            }
            case "utils/getsmspricebyprefix":
                return obj("Price", price(rate(r.seg(3)).get("sms").getAsDouble()));

            // catalogue and buying a number
            case "utils/getsupporteddestinations": {
                JsonArray out = new JsonArray();
                for (JsonElement e : st().list("countries"))
                    if (st().find("rates", "iso3", str(e.getAsJsonObject(), "iso3")) != null) out.add(countryJson(e.getAsJsonObject()));
                return out;
            }
            case "utils/getcountryprice": {
                JsonArray out = new JsonArray();
                for (JsonElement e : st().list("rates")) {
                    JsonObject rt = e.getAsJsonObject();
                    if (!str(rt, "iso3").equalsIgnoreCase(r.seg(3))) continue;
                    out.add(obj("Prefix", str(rt, "prefix"), "Price", rt.get("callthrough").getAsDouble(),
                            "PriceDescription", str(rt, "desc"), "PriceExactExternal_USD", rt.get("callback").getAsDouble(),
                            "PriceExact_USD", rt.get("callthrough").getAsDouble(), "PriceNoDiscount", rt.get("full").getAsDouble()));
                }
                return out;
            }
            case "utils/showdidcountries": {
                JsonArray out = new JsonArray();
                for (JsonElement e : st().list("didCountries")) out.add(didCountryJson(e.getAsJsonObject()));
                return out;
            }
            case "utils/showdidlocations": {
                JsonObject country = st().country(r.seg(3));
                if (country == null) throw new Fail(404, 12, "Unknown country");
                JsonArray out = new JsonArray();
                for (JsonElement e : st().list("subLocations")) {
                    JsonObject l = e.getAsJsonObject();
                    if (!str(l, "iso3").equals(str(country, "iso3"))) continue;
                    out.add(obj("FullName", str(l, "city") + ", " + str(l, "state"), "StateName", str(l, "stateName"), "CityName", str(l, "city"),
                            "AreaCode", str(l, "area"), "CountryDialCode", str(country, "dial"), "TallerexCountryCodeID", str(l, "id"),
                            "CountryName", str(country, "name"), "Latitude", str(l, "lat"), "Longitude", str(l, "lon"),
                            "ZoomLevel", str(l, "zoom")));
                }
                return out;
            }
            case "utils/showdidcountrycoordinates": {
                JsonObject country = st().country(r.seg(3));
                if (country == null) throw new Fail(404, 12, "Unknown country");
                JsonObject did = st().find("didCountries", "iso3", str(country, "iso3"));
                JsonObject o = countryJson(country);
                o.addProperty("TallerexCountryCode", did == null ? "" : str(did, "code"));
                return o;
            }
            case "utils/showdidproductsapp_v2": {
                JsonObject prod = product(r.seg(5));
                JsonObject fwd = st().rate(r.seg(4));
                double minute = fwd == null ? prod.get("minutePrice").getAsDouble() : fwd.get("callthrough").getAsDouble();
                double did = prod.get("didPrice").getAsDouble(), balance = prod.get("balance").getAsDouble();
                return obj("Price", money(did + balance), "TotalMinutes", String.valueOf((int) Math.floor(balance / minute + 1e-9)),
                        "AdditionalMinutePrice", price(minute * 100), "TotalDIDPrice", money(did), "TotalPackageBalance", money(balance),
                        "ProductID", str(prod, "id"));
            }
            case "utils/showdidproductsapp": {
                JsonObject prod = product(r.seg(5));
                return obj("Price", money(prod.get("didPrice").getAsDouble() + prod.get("balance").getAsDouble()), "ProductID", str(prod, "id"));
            }
            case "payment/validatecoupon": {
                Account a = c.account();
                double before = num(r.s("DIDPrice"));
                JsonObject coupon = packageCoupon(a, r.s("couponCode"), r.s("productDefId"));
                double after = discounted(coupon, before);
                return obj("PriceAfterDiscount", after,
                        "Description", "Coupon " + str(coupon, "code") + ": the price is now $" + money(after),
                        "IsPaymentMethodNeeded", after > 0);
            }
            case "package/registertopackagesubscription":
                return register(c.account("UserName"), r);
            case "payment/setaccountautorefill": {
                Account a = c.account("AccountID");
                a.autoRefill = r.json().has("Status") && r.json().get("Status").getAsBoolean();
                a.autoRefillAmount = r.s("Amount");
                a.autoRefillThreshold = r.s("Refill_th");
                return "";
            }

            // package features
            case "feature/getfeature": {
                Pkg p = c.pkg(r.seg(3));
                if (r.seg(4).equalsIgnoreCase("IncomingSMS")) return smsFeature(p);
                return obj("AutoAttendantMenuPath", p.aamUrl, "FeatureName", "Extensions", "IsEnabled", p.aamEnabled);
            }
            case "feature/getextensions": {
                JsonArray out = new JsonArray();
                for (State.Ext x : c.pkg(r.s("packageregistrationid")).extensions.values()) {
                    out.add(obj("Number", x.number, "Active", x.active, "Description", x.description, "DidPoolId", x.didPoolId,
                            "DirectToVM", x.directToVm, "Divert", x.divert));
                }
                return out;
            }
            case "feature/insertextension":
            case "feature/updateextension": {
                Pkg p = c.pkg(r.s("packageregistrationid"));
                int n = (int) num(r.s("extnumber"));
                State.Ext x = null;
                for (State.Ext e : p.extensions.values()) if (e.didPoolId.equals(r.s("didpoolid"))) x = e;
                if (k.endsWith("insertextension")) {
                    x = new State.Ext();
                    x.didPoolId = st().nextId();
                } else if (x == null) x = p.extensions.get((int) num(r.s("currentextnumber")));
                if (x == null) throw new Fail(404, 12, "No such extension");
                if (p.extensions.containsKey(n) && p.extensions.get(n) != x) throw new Fail(409, 12, "This extension number is taken");
                if (n < 0 || n > 9) throw new Fail(400, 12, "Extensions are numbered 0 to 9");
                if (digits(r.s("divert")).length() < 6 && num(r.s("directToVM")) == 0) throw new Fail(400, 12, "A forwarding number is required");
                p.extensions.values().remove(x);
                x.number = n;
                x.divert = digits(r.s("divert"));
                x.directToVm = (int) num(r.s("directToVM"));
                x.active = (int) num(r.s("active"));
                x.description = r.s("desc");
                p.extensions.put(n, x);
                return "";
            }
            case "feature/enableaam":
                c.pkg(r.seg(4)).aamEnabled = Boolean.parseBoolean(r.seg(3));
                return "";
            case "feature/enablevmg":
                c.pkg(r.seg(4)).greetingEnabled = Boolean.parseBoolean(r.seg(3));
                return "";
            case "feature/setpersonalgreeting":
            case "feature/setautoattendantmenu": {
                Map<String, byte[]> parts = multipart(r);
                Pkg p = c.pkg(new String(parts.getOrDefault("PackageRegistrationID", new byte[0]), StandardCharsets.UTF_8));
                byte[] audio = parts.get("file");
                if (audio == null || audio.length == 0) throw new Fail(400, 12, "No recording was sent");
                String id = st().nextId();
                st().media.put(id, audio);
                String url = server.base() + "/media/" + id + ".wav";
                if (k.endsWith("setpersonalgreeting")) p.greetingUrl = url;
                else p.aamUrl = url;
                return obj("URL", url);
            }
            case "feature/setvoicemailoptions": {
                Pkg p = c.pkg(r.s("PackageRegistrationId"));
                int option = (int) num(r.s("VoiceMailOption"));
                if (option < 0 || option > 2) throw new Fail(400, 12, "Unknown voicemail option");
                p.vmOptions = option;
                p.vmEnabled = option != 0;
                p.vmEmail = r.s("Email");
                p.timeToVm = (int) num(r.s("Timetovoicemail"));
                return "";
            }
            case "feature/setsmsoptions": {
                Pkg p = c.pkg(r.s("PackageRegistrationId"));
                boolean on = r.json().has("enable") && r.json().get("enable").getAsBoolean();
                if (on && !p.smsSupported) throw new Fail(409, 12, "This number does not take SMS");
                p.smsEnabled = on;
                return "";
            }
            case "package/setdivertnumber": {
                Pkg p = c.pkg(r.s("PackageRegistrationId"));
                String n = digits(r.s("PhoneNumber"));
                if (n.length() < 6 || st().rate(n) == null) throw new Fail(400, 12, "Calls can't be forwarded to this number");
                divert(p, n);
                return "";
            }
            case "package/postlinename":
                c.pkg(r.s("packageregistrationid")).lineName = r.s("linename");
                return "";
            case "package/setpackagefinaldate": {
                Pkg p = c.pkg(r.s("PackageRegistrationID"));
                LocalDate.parse(r.s("FinalDate"), State.US);
                p.finalDate = r.s("FinalDate");
                return "";
            }

            // payments, coupons and billing
            case "payment/openpayment":
            case "payment/changepaymentmethod": {
                Account a = c.account("accountid");
                State.Payment pay = new State.Payment();
                pay.id = st().nextId();
                pay.accountId = a.accountId;
                pay.method = r.s("paymentmethod");
                pay.type = k.endsWith("changepaymentmethod") ? "ChangeMethod" : r.s("paymenttype");
                if (pay.method.isEmpty()) throw new Fail(400, 12, "Choose a payment method");
                if (pay.type.equals("RefillCredit")) {
                    pay.amount = num(r.s("amount"));
                    if (pay.amount <= 0) throw new Fail(400, 12, "Invalid amount");
                } else if (pay.type.equals("NewPurchase") || pay.type.equals("PackageBundle")) {
                    Pkg p = c.pkg(r.s("PackageRegistrationID"));
                    if (!p.accountId.equals(a.accountId) || p.status.equals("Enable")) throw new Fail(409, 12, "This package needs no payment");
                    p.bundle = pay.type.equals("PackageBundle");
                    pay.packageId = p.id;
                    pay.amount = charge(p);
                } else if (!pay.type.equals("ChangeMethod")) throw new Fail(400, 12, "Unknown payment type");
                st().payments.add(pay);
                return obj("RedirectURL", server.base() + "/pay/" + pay.id);
            }
            case "payment/payforexistingpackage": {
                Pkg p = c.pkg(r.s("PackageRegistrationId"));
                Account a = st().account(p.accountId);
                chargeStored(a);
                if (!st().enable(p)) throw new Fail(409, 35, "No number is available in this location");
                st().bill(a, p.price, "Renewal", p.name);
                return "";
            }
            case "payment/refillcredit": {
                Account a = c.account("AccountID");
                double amount = num(r.s("Amount"));
                if (amount <= 0) throw new Fail(400, 12, "Invalid amount");
                chargeStored(a);
                a.balance += amount;
                st().bill(a, amount, "RefillCredit", "Call credit");
                return "";
            }
            case "payment/usecreditcoupon": {
                Account a = c.account();
                JsonObject coupon = st().find("coupons", "code", r.s("CouponCode"));
                if (coupon == null || !str(coupon, "kind").equals("credit")) throw new Fail(400, 12, "Invalid coupon");
                if (!a.usedCoupons.add(str(coupon, "code"))) throw new Fail(409, 12, "This coupon was already used");
                a.balance += coupon.get("value").getAsDouble();
                return "";
            }
            case "utils/get_getstartedvideos": {
                Account a = c.account("UserId");
                JsonObject v = st().find("videos", "name", r.s("videoname"));
                if (v == null) throw new Fail(404, 12, "No such video");
                JsonObject coupon = st().find("coupons", "code", str(v, "coupon"));
                return obj("vidURL", str(v, "vidURL"), "vidId", str(v, "vidId"), "Multiple", v.get("multiple").getAsBoolean(),
                        "WatchBonusCouponCode", str(coupon, "code"), "WatchBonusCouponValid", !a.usedCoupons.contains(str(coupon, "code")),
                        "WatchBonusCouponValue", coupon.get("value").getAsDouble());
            }
            case "payment/accountbillinghistory": {
                Account a = c.account();
                LocalDate from = r.s("FromTime").equals("0") || r.s("FromTime").isEmpty() ? LocalDate.MIN : LocalDate.parse(r.s("FromTime"), State.US);
                LocalDate to = r.s("ToTime").equals("0") || r.s("ToTime").isEmpty() ? LocalDate.MAX : LocalDate.parse(r.s("ToTime"), State.US);
                JsonArray out = new JsonArray();
                for (State.Bill b : st().bills) {
                    LocalDate d = LocalDate.parse(b.date, State.US);
                    if (!b.accountId.equals(a.accountId) || d.isBefore(from) || !d.isBefore(to)) continue;
                    out.add(obj("Currency", b.currency, "Date", b.date, "InvoiceURL", server.base() + "/invoice/" + b.id,
                            "OrderSummaryId", b.id, "PackageDescription", b.description, "PaymentAmount", b.amount, "PaymentType", b.type));
                }
                return out;
            }
            case "payment/getordersummarybyid": {
                State.Bill b = bill(r.seg(3));
                if (!b.accountId.equals(c.account().accountId)) throw new Fail(404, 12, "No such order");
                return obj("OrderHTML", invoiceHtml(b.id));
            }

            // SMS
            case "sms/getsmsmessages": {
                Account a = c.accountAt(r.seg(4));
                String did = digits(r.seg(3)), since = r.seg(5);
                Pkg p = st().pkgByDid(did);
                if (p == null || !p.accountId.equals(a.accountId)) throw new Fail(404, 12, "Not your number");
                JsonArray out = new JsonArray();
                for (State.Sms m : st().sms) {
                    if (!m.did.equals(did) || (!since.equals("0") && m.time.substring(0, 10).compareTo(since) < 0)) continue;
                    out.add(obj("Id", m.id, "Direction", m.direction, "From", m.from, "Message", m.text, "ReceiveTime", m.time,
                            "Status", m.status, "Supplier", "Local", "To", m.to));
                }
                return out;
            }
            case "sms/sendsms": {
                Account a = c.account();
                Pkg p = st().pkgByDid(r.s("from"));
                String to = digits(r.s("to"));
                if (p == null || !p.accountId.equals(a.accountId) || !"Enable".equals(p.status) || !p.smsSupported)
                    throw new Fail(400, 12, "SMS can't be sent from this number");
                int parts = Math.max(1, (int) num(r.s("numOfMessages")));
                double cost = rate(to).get("sms").getAsDouble() * parts;
                if (a.balance < cost) throw new Fail(402, 12, "Your balance is too low for this message");
                a.balance -= cost;
                State.Sms m = addSms(p.did, "1", p.did, to, r.s("msg"));
                return obj("Id", m.id, "Status", m.status);
            }

            // configuration, location, support
            case "utils/getapplicationparams": {
                JsonObject o = new JsonObject();
                for (Map.Entry<String, String> e : st().appParams.entrySet()) o.addProperty(e.getKey(), e.getValue());
                return o;
            }
            case "analytics/getanalyticsevents":
                return st().seed.getAsJsonObject("analytics").deepCopy();
            case "utils/ip2location": {
                JsonObject country = st().country(ipCountry(r.ip));
                return obj("CountryShort", str(country, "iso2"), "Latitude", str(country, "lat"), "Longitude", str(country, "lon"));
            }
            case "utils/contactus": {
                if (r.s("message").trim().isEmpty()) throw new Fail(400, 12, "The message is empty");
                st().tickets.add(c.account().email + " [" + r.s("subject") + "] " + r.s("message") + " " + r.s("phoneNumber"));
                return "";
            }
            default:
                throw new Fail(404, 12, "Unknown method " + r.seg(1) + "/" + r.seg(2));
        }
    }

    /** Account and package resolution for one request: the user's credentials, or the ids the request names. */
    private final class Ctx {
        final Req r;
        final Account user;

        Ctx(Req r, Account user) {
            this.r = r;
            this.user = user;
        }

        /** The user, or the account named by one of these body keys, or the owner of the package the body names. */
        Account account(String... keys) {
            if (user != null) return user;
            for (String key : keys) if (st().account(r.s(key)) != null) return st().account(r.s(key));
            Pkg p = st().pkg(r.s("PackageRegistrationID"));
            if (p != null) return st().account(p.accountId);
            throw new Fail(404, 13, "User does not exist");
        }

        /** The user, or the account of an id given in the path. */
        Account accountAt(String id) {
            Account a = user != null ? user : st().account(id);
            if (a == null) throw new Fail(404, 13, "User does not exist");
            return a;
        }

        Pkg pkg(String id) {
            Pkg p = st().pkg(id);
            if (p == null || (user != null && !p.accountId.equals(user.accountId))) throw new Fail(404, 12, "No such package");
            return p;
        }
    }

    // ---- buying a number and payments ----

    /** A package for the product, not yet stored; its number comes from stock when it is enabled. */
    Pkg newPackage(Account a, JsonObject prod, String divert) {
        Pkg p = new Pkg();
        p.id = st().nextId();
        p.accountId = a.accountId;
        p.status = "InProcess";
        p.productId = str(prod, "id");
        p.loc = str(prod, "loc");
        p.name = str(prod, "name");
        JsonObject sub = st().find("subLocations", "id", p.loc);
        JsonObject didCountry = sub != null ? null : st().find("didCountries", "code", p.loc);
        p.didIso3 = sub != null ? str(sub, "iso3") : str(didCountry, "iso3");
        JsonObject country = st().country(p.didIso3);
        p.didLocation = sub != null ? str(sub, "city") : str(country, "name");
        p.smsSupported = st().find("didCountries", "iso3", p.didIso3).get("sms").getAsBoolean();
        p.price = Math.round((prod.get("didPrice").getAsDouble() + prod.get("balance").getAsDouble()) * 100) / 100.0;
        p.balance = prod.get("balance").getAsDouble();
        p.minutePrice = prod.get("minutePrice").getAsDouble();
        divert(p, divert);
        p.vmEmail = a.email;
        return p;
    }

    /** Forwards the number; the forwarding rate sets the extra-minute price and how many minutes the package balance buys. */
    private void divert(Pkg p, String number) {
        p.divert = digits(number);
        p.divertIso3 = st().iso3Of(p.divert);
        p.divertLocation = str(st().country(p.divertIso3), "name");
        JsonObject fwd = st().rate(p.divert);
        if (fwd != null) p.minutePrice = fwd.get("callthrough").getAsDouble();
        p.minutes = (int) Math.floor(p.balance / p.minutePrice + 1e-9);
    }

    private Object register(Account a, Req r) {
        JsonObject prod = st().find("products", "id", r.s("ProductId"));
        if (prod == null) throw new Fail(400, 12, "Unknown product");
        if (st().stock.getOrDefault(str(prod, "loc"), new java.util.ArrayDeque<>()).isEmpty())
            throw new Fail(409, 35, "No number is available in this location");
        Pkg p = newPackage(a, prod, r.s("DivertNumber"));
        if (p.divert.length() < 6) throw new Fail(400, 12, "Enter the number to forward calls to");
        p.bundle = r.json().has("ApprovedCreditOffer") && r.json().get("ApprovedCreditOffer").getAsBoolean();
        if (!r.s("couponCode").isEmpty()) p.coupon = str(packageCoupon(a, r.s("couponCode"), p.productId), "code");
        st().packages.add(p);
        double charge = charge(p);
        if (charge <= 0) paidPackage(a, p, 0, "Coupon");
        else if (!a.paymentMethod.isEmpty()) {
            try {
                chargeStored(a);
            } catch (Fail f) {
                st().packages.remove(p);
                throw f;
            }
            paidPackage(a, p, charge, p.bundle ? "PackageBundle" : "NewPurchase");
        }
        return obj("PackageStatus", p.status, "PacakgeRegistrationId", p.id);
    }

    /** What the package costs now: its price after the coupon, plus the discounted bundle credit if it was taken. */
    private double charge(Pkg p) {
        double price = p.coupon == null ? p.price : discounted(st().find("coupons", "code", p.coupon), p.price);
        if (p.bundle) price += num(st().appParams.get("App_BundleCreditAmount")) * (1 - num(st().appParams.get("App_BundleCreditDiscount")));
        return Math.round(price * 100) / 100.0;
    }

    private void paidPackage(Account a, Pkg p, double amount, String type) {
        if (!st().enable(p)) throw new Fail(409, 35, "No number is available in this location");
        if (p.coupon != null) a.usedCoupons.add(p.coupon);
        if (p.bundle) a.balance += num(st().appParams.get("App_BundleCreditAmount"));
        st().bill(a, amount, type, p.name + " +" + p.did);
    }

    /** A charge on the stored method: the billing service refuses it unless test code switched it to paid. */
    private void chargeStored(Account a) {
        if (a.paymentMethod.isEmpty()) throw new Fail(402, 12, "No payment method is stored");
        if (!server.paid) throw new Fail(402, 12, "The payment was declined by the billing service");
    }

    /** The billing service's page for a payment session: it ends at AppFinal.aspx with the result. */
    Reply payPage(String id) {
        State.Payment pay = null;
        for (State.Payment x : st().payments) if (x.id.equals(id)) pay = x;
        boolean ok = false;
        if (pay != null && pay.state.equals("open")) {
            pay.state = "failed";
            if (server.paid) {
                Account a = st().account(pay.accountId);
                try {
                    if (pay.packageId != null) paidPackage(a, st().pkg(pay.packageId), pay.amount, pay.type);
                    else if (pay.type.equals("RefillCredit")) {
                        a.balance += pay.amount;
                        st().bill(a, pay.amount, pay.type, "Call credit");
                    }
                    a.paymentMethod = pay.method;
                    a.paymentMethodDetails = pay.method.equalsIgnoreCase("Paypal") ? a.email
                            : String.format("**** **** **** %04d", Math.abs(a.accountId.hashCode()) % 10000);
                    pay.state = "paid";
                    ok = true;
                } catch (Fail f) {
                    ok = false;
                }
            }
        }
        Reply rep = new Reply(302, "text/html", "");
        rep.location = server.base() + "/AppFinal.aspx?status=" + (ok ? "success" : "fail");
        return rep;
    }

    private JsonObject packageCoupon(Account a, String code, String productId) {
        JsonObject coupon = st().find("coupons", "code", code.trim());
        if (coupon == null || !str(coupon, "kind").equals("package")) throw new Fail(400, 12, "Invalid coupon");
        if (a.usedCoupons.contains(str(coupon, "code"))) throw new Fail(409, 12, "This coupon was already used");
        JsonArray products = coupon.getAsJsonArray("products");
        if (products.size() > 0 && !products.contains(new JsonPrimitive(productId))) throw new Fail(400, 12, "The coupon is not valid for this number");
        return coupon;
    }

    private static double discounted(JsonObject coupon, double price) {
        double after = coupon.has("percent") ? price * (100 - coupon.get("percent").getAsDouble()) / 100 : price - coupon.get("amount").getAsDouble();
        return Math.max(0, Math.round(after * 100) / 100.0);
    }

    // ---- calls and SMS ----

    /** What the phone switch reports when an outgoing call request ends: the call is billed and added to the history. */
    State.CallRow completeCall(int requestId, int seconds) {
        for (State.CallRequest q : st().callRequests)
            if (q.id == requestId) {
                Account a = st().account(q.accountId);
                JsonObject rate = st().rate(q.destination);
                double perMinute = rate.get("Callback".equalsIgnoreCase(q.type) ? "callback" : "callthrough").getAsDouble();
                State.CallRow row = addCall(a, false, "", q.callerId, q.destination, seconds, perMinute);
                row.sentCli = q.sendCli;
                a.balance -= perMinute * Math.ceil(seconds / 60.0);
                return row;
            }
        throw new IllegalArgumentException("No call request " + requestId);
    }

    /** A call from a phone to a number (DID): forwarded on the package's minutes, or to voicemail when unanswered. */
    State.CallRow incomingCall(String did, String from, int seconds) {
        Pkg p = st().pkgByDid(did);
        if (p == null) throw new IllegalArgumentException("No package has the number " + did);
        State.CallRow row = addCall(st().account(p.accountId), true, p.did, digits(from), p.divert, seconds, p.minutePrice);
        if (seconds == 0 && p.vmEnabled) {
            row.voicemail = true;
            row.status = "VOICEMAIL";
            row.voicemailUrl = message(3);
        }
        return row;
    }

    /** The caller's message as the switch keeps it: seconds of silence (8 kHz 16-bit mono WAV) served under /media. */
    private String message(int seconds) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + seconds * 16000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + seconds * 16000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(seconds * 16000);
        String id = st().nextId();
        st().media.put(id, b.array());
        return server.base() + "/media/" + id + ".wav";
    }

    private State.CallRow addCall(Account a, boolean incoming, String did, String source, String dest, int seconds, double perMinute) {
        State.CallRow row = new State.CallRow();
        row.id = st().nextId();
        row.accountId = a.accountId;
        row.incoming = incoming;
        row.did = did;
        row.source = source;
        row.destination = dest;
        row.seconds = seconds;
        row.costPerMinute = perMinute;
        LocalDateTime end = LocalDateTime.now(ZoneOffset.UTC);
        row.start = end.minusSeconds(seconds).format(State.TS);
        row.end = end.format(State.TS);
        row.status = seconds > 0 ? "ANSWER" : "NOANSWER";
        st().calls.add(row);
        return row;
    }

    State.Sms addSms(String did, String direction, String from, String to, String text) {
        State.Sms m = new State.Sms();
        m.id = st().nextId();
        m.did = did;
        m.direction = direction;
        m.from = from;
        m.to = to;
        m.text = text;
        m.time = State.now();
        m.status = direction.equals("1") ? "Sent" : "Received";
        st().sms.add(m);
        return m;
    }

    // ---- pages outside the API ----

    JsonObject externalIp(Req r) {
        JsonObject country = st().country(ipCountry(r.ip));
        return obj("ip", r.ip, "country_code", str(country, "iso2"), "country_name", str(country, "name"),
                "hostname", r.ip.equals("127.0.0.1") ? "localhost" : r.ip);
    }

    String passwordReminder(Req r) {
        String title = "Password reminder";
        if (!r.method.equalsIgnoreCase("POST"))
            return StandInServer.page(title, "<form method=\"post\">E-mail: <input name=\"email\" type=\"email\"> <input type=\"submit\" value=\"Send\"></form>");
        String email = "";
        for (String kv : r.text().split("&"))
            if (kv.startsWith("email=")) email = java.net.URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8);
        Account a = st().account(email);
        if (a == null || !a.email.equalsIgnoreCase(email)) return StandInServer.page(title, "No account uses this e-mail address.");
        return StandInServer.page(title, "A reminder was sent to " + a.email + ".");
    }

    String invoiceHtml(String id) {
        State.Bill b = bill(id);
        Account a = st().account(b.accountId);
        return StandInServer.page("Order " + b.id, b.date + " &middot; " + a.firstName + " " + a.lastName + " &lt;" + a.email + "&gt;<br>"
                + b.type + ": " + b.description + "<br>Total: " + b.amount + " " + b.currency);
    }

    // ---- JSON shapes ----

    private JsonObject userInfo(Account a) {
        JsonArray packages = new JsonArray();
        for (Pkg p : st().packagesOf(a)) {
            renew(a, p);
            packages.add(packageJson(a, p));
        }
        return obj("AccountId", a.accountId, "UserName", a.email, "FirstName", a.firstName, "UserId", a.userId,
                "LastName", a.lastName, "CurrentBalance", Math.round(a.balance * 100) / 100.0, "Currency", a.currency,
                "PinCode", a.pinCode, "PaymentMethod", a.paymentMethod, "PaymentMethodDetails", a.paymentMethodDetails,
                "HomeCountry", a.homeCountry, "APP_AlwaysUseDTMF", a.alwaysDtmf, "Packages", packages,
                "CustomAccessNumber", accessNumberJson(a), "CustomAuthNumber", obj("Forced", a.authForced, "AuthNumber", a.authNumber));
    }

    /** At expiry a cancelled package ends; a renewing one is charged on the stored method, and is suspended when that is refused. */
    private void renew(Account a, Pkg p) {
        if (!"Enable".equals(p.status) || !LocalDate.parse(p.expiration, State.US).isBefore(LocalDate.now())) return;
        if (!p.finalDate.equals("12/31/9999") && !LocalDate.parse(p.finalDate, State.US).isAfter(LocalDate.parse(p.expiration, State.US))) {
            p.status = "Disable";
            return;
        }
        try {
            chargeStored(a);
            st().enable(p);
            st().bill(a, p.price, "Renewal", p.name + " +" + p.did);
        } catch (Fail f) {
            p.status = "Suspended";
        }
    }

    private JsonObject packageJson(Account a, Pkg p) {
        int used = 0;
        for (State.CallRow row : st().calls) if (row.incoming && row.did.equals(p.did) && !p.did.isEmpty()) used += (int) Math.ceil(row.seconds / 60.0);
        JsonObject prod = obj("DID", p.did, "Divert", p.divert, "Name", p.name, "ProductID", p.productId,
                "TotalMinutes", String.valueOf(p.minutes), "RemainingMinutes", String.valueOf(Math.max(0, p.minutes - used)),
                "ProductType", "DID", "AdditionalMinutePrice", price(p.minutePrice), "Price", p.price, "DIDLocation", p.didLocation,
                "DivertLocation", p.divertLocation, "Freetext", p.lineName, "DivertLocationISO", p.divertIso3, "DIDLocationISO", p.didIso3);
        JsonArray products = new JsonArray();
        products.add(prod);
        return obj("PackageRegistrationID", p.id, "Balance", money(p.balance), "Status", p.status, "ExpirationDate", p.expiration,
                "FinalDate", p.finalDate, "FreeText", p.lineName, "AnnualRemainingPeriod", "0", "AccountId", a.accountId, "Product", products,
                "PackagePrice", p.price, "VoiceMailFeature", obj("IsEnabled", p.vmEnabled, "Options", p.vmOptions, "FeatureName", "VoiceMail",
                        "Email", p.vmEmail, "TimeToVM", p.timeToVm, "PersonalGreetingEnabled", p.greetingEnabled, "PersonalGreetingPath", p.greetingUrl),
                "IncomingSMSFeature", smsFeature(p), "PriceLevel", obj("Name", p.bundle ? "Bundle" : "Standard"),
                "ActivationDate", p.activation, "IsSmsSupported", p.smsSupported);
    }

    private static JsonObject smsFeature(Pkg p) {
        return obj("FeatureName", "IncomingSMS", "IsEnabled", p.smsEnabled);
    }

    private static JsonObject accessNumberJson(Account a) {
        return obj("CurrentAccessNumber", a.accessNumber, "AccessNumberOverrideType", a.accessOverrideType, "AccessNumberSelectionType", a.accessSelectionType);
    }

    private static JsonObject accessJson(JsonObject n, JsonObject country) {
        return obj("CountryName", str(country, "name"), "CountryDialCode", str(country, "dial"), "CountryISO3", str(country, "iso3"),
                "CountryISO2", str(country, "iso2"), "RegionName", str(n, "region"), "LocalProvider", str(n, "provider"),
                "LocalAreaCode", str(n, "area"), "Latitude", str(n, "lat"), "Longitude", str(n, "lon"), "DIDNumber", str(n, "number"),
                "DIDShortNumber", str(n, "short"), "ShortNumber", str(n, "short"), "SubSupplierID", n.get("supplier").getAsInt(),
                "Priority", n.get("priority").getAsInt());
    }

    private JsonObject cliJson(String id, String number, String title, String iso3) {
        return obj("Id", id, "CLINumber", number, "FreeText", title, "Iso3", iso3, "Acitve", "1",
                "Prefix", str(st().country(iso3), "dial"));
    }

    private static JsonObject countryJson(JsonObject c) {
        return obj("CountryCode", str(c, "iso3"), "CountryCode2", str(c, "iso2"), "CountryName", str(c, "name"),
                "Latitude", str(c, "lat"), "Longitude", str(c, "lon"), "ZoomLevel", str(c, "zoom"));
    }

    private JsonObject didCountryJson(JsonObject d) {
        JsonObject o = countryJson(st().country(str(d, "iso3")));
        o.addProperty("HasSubLocation", d.get("sub").getAsBoolean() ? "True" : "False");
        o.addProperty("IntlPrefix", str(d, "intl"));
        o.addProperty("TallerexCountryCode", str(d, "code"));
        return o;
    }

    private JsonObject callJson(State.CallRow row, Account a) {
        return obj("CallId", row.id, "DID", row.did, "Destination", row.destination, "Incoming", row.incoming,
                "VoiceMail", row.voicemail, "BilledMinutes", row.seconds / 60, "BilledSeconds", row.seconds,
                "CostPerMinute", row.costPerMinute, "DialedExtension", "", "StartCall", row.start, "EndCall", row.end,
                "RecordingURL", row.recordingUrl, "SentCli", row.sentCli, "Source", row.source, "Status", row.status, "Username", a.email,
                "VoiceMailURL", row.voicemailUrl);
    }

    // ---- small helpers ----

    /** An object from key, value pairs; values are JSON elements, numbers, booleans or text. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private JsonObject rate(String number) {
        JsonObject r = st().rate(number);
        if (r == null || digits(number).length() < 3) throw new Fail(404, 12, "No rate for this number");
        return r;
    }

    private JsonObject product(String loc) {
        JsonObject prod = st().find("products", "loc", loc);
        if (prod == null) throw new Fail(404, 35, "No number is available in this location");
        return prod;
    }

    private State.Bill bill(String id) {
        for (State.Bill b : st().bills) if (b.id.equals(id)) return b;
        throw new Fail(404, 12, "No such order");
    }

    private boolean ownsNumber(Account a, String number) {
        String n = digits(number);
        for (Pkg p : st().packagesOf(a)) if ("Enable".equals(p.status) && p.did.equals(n)) return true;
        for (String[] cli : a.authorizedClis) if (cli[0].equals(n)) return true;
        return false;
    }

    private String ipCountry(String ip) {
        JsonObject t = st().seed.getAsJsonObject("ipCountries");
        return t.has(ip) ? str(t, ip) : str(t, "default");
    }

    /** The full international digits of a phone given with its country (dial code or ISO code). */
    private String phoneOf(String country, String phone) {
        String d = digits(phone), cc = digits(country);
        if (cc.isEmpty()) cc = str(st().country(country), "dial");
        if (cc.isEmpty() || phone.trim().startsWith("+") || d.startsWith(cc) && !phone.trim().startsWith("0")) return d;
        return cc + d.replaceFirst("^0+", "");
    }

    private static boolean passwordMatches(Account a, String password) {
        return password != null && (password.equals(a.password) || password.equals("fb:" + a.password));
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String price(double v) {
        return String.format(Locale.US, "%.3f", v);
    }

    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The parts of a multipart/form-data body, by field name. */
    private static Map<String, byte[]> multipart(Req r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = "--" + r.contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(r.raw, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }
}
