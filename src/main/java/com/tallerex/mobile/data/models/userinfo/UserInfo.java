/*
 * Maps the account JSON onto one stored user row, and rebuilds or replaces the whole account graph
 * in the local database. getFullInfo reads the stored user, then every Packages row, and attaches
 * to each package the Products whose pack_id matches, all in memory. saveFullInfo does the
 * reverse: it clears six tables, then writes features, packages, products and finally the user, in
 * that order. The packages list exists only for Jackson and stays non-null through the field
 * initialiser, setPackages and getFullInfo. getDidNumber searches an already loaded graph without
 * touching the database.
 */
package com.tallerex.mobile.data.models.userinfo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.reactiveandroid.Model;
import com.reactiveandroid.annotation.Column;
import com.reactiveandroid.annotation.PrimaryKey;
import com.reactiveandroid.annotation.Table;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.data.AppDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account from GetUserByUserName, stored as the single UserInfos row. The packages are not a
 * column: every Packages row belongs to this user, and Products point to their Package by pack_id.
 * The three access-number fields are not top-level JSON; ObjParser copies them in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"AccountId", "UserId", "UserName", "FirstName", "LastName", "CurrentBalance", "Currency", "PinCode", "PaymentMethod", "PaymentMethodDetails", "Packages"})
@Table(database = AppDatabase.class, name = "UserInfos")
public class UserInfo extends Model {

    @PrimaryKey(name = "id")
    private Long id;
    @JsonProperty("AccountId")
    @Column(name = "AccountId")
    private String accountId;
    @JsonProperty("UserId")
    @Column(name = "UserId")
    private Long userId;
    @JsonProperty("UserName")
    @Column(name = "UserName")
    private String userName;
    @JsonProperty("FirstName")
    @Column(name = "FirstName")
    private String firstName;
    @JsonProperty("LastName")
    @Column(name = "LastName")
    private String lastName;
    @JsonProperty("CurrentBalance")
    @Column(name = "CurrentBalance")
    private Double currentBalance;
    @JsonProperty("Currency")
    @Column(name = "Currency")
    private String currency;
    @JsonProperty("PinCode")
    @Column(name = "PinCode")
    private String pinCode;
    @JsonProperty("PaymentMethod")
    @Column(name = "PaymentMethod")
    private String paymentMethod;
    @JsonProperty("PaymentMethodDetails")
    @Column(name = "PaymentMethodDetails")
    private String paymentMethodDetails;
    // None of the three access-number columns has a JsonProperty, so JSON input never fills them;
    // only their setters do.
    @Column(name = "CurrentAccessNumber")
    private String currentAccessNumber;
    @Column(name = "AccessNumberOverrideType")
    private String accessNumberOverrideType;
    @Column(name = "AccessNumberSelectionType")
    private String accessNumberSelectionType;
    @JsonProperty("Packages")
    private List<Package> packages = new ArrayList<Package>();

    public UserInfo() {
    }

    /**
     * Null when no user is stored. The flag is kept for the callers; both forms load the whole
     * graph.
     */
    public static UserInfo getFullInfo(boolean reload) {
        // saveFullInfo deletes all UserInfos rows before saving, so after it the table holds just
        // that user.
        UserInfo info = Select.from(UserInfo.class).fetchSingle();
        if (info == null) return null;
        // Starts from an empty list, so only stored packages appear, in the order the Packages
        // table returns them.
        info.packages = new ArrayList<Package>();
        // Every Packages row is taken with no user filter, matching the single-user table.
        List<Package> stored = Select.from(Package.class).fetch();
        for (Package p : stored) {
            // Products link to their package through the row id that saveFullInfo stored in
            // pack_id. This runs one query per package, so N packages cost N product selects.
            List<Product> products = Select.from(Product.class).where("pack_id=?", p.getId()).fetch();
            p.setProduct(new ArrayList<Product>(products));
            info.packages.add(p);
        }
        return info;
    }

    /**
     * Replaces the stored user and packages with this one. The local-only formattedDidNumber and
     * AAMFeature of a package are carried over from the old row with the same registration id.
     */
    public void saveFullInfo(boolean notify) {
        // Old packages are indexed by registration id before the tables are cleared, because the
        // carry-over below needs them afterwards. With duplicate ids the later row wins, and a
        // null id is still a usable HashMap key.
        Map<String, Package> old = new HashMap<String, Package>();
        List<Package> stored = Select.from(Package.class).fetch();
        for (Package p : stored) old.put(p.getPackageRegistrationID(), p);

        Delete.from(UserInfo.class).execute();
        Delete.from(Product.class).execute();
        Delete.from(Package.class).execute();
        Delete.from(VoiceMailFeature.class).execute();
        Delete.from(SMSFeature.class).execute();
        Delete.from(PriceLevel.class).execute();

        for (Package p : packages) {
            Package o = old.get(p.getPackageRegistrationID());
            if (o != null) {
                // Only missing values are copied, so a package whose JSON already carries these
                // keeps its own. For example, an old R1 with formatted number X and a new R1 with
                // null takes X; a new R2 with no old row keeps null.
                if (p.getFormattedDidNumber() == null) p.setFormattedDidNumber(o.getFormattedDidNumber());
                if (p.getAamFeature() == null) p.setAamFeature(o.getAamFeature());
            }
            // The features and price level are saved before the package row, so they are already
            // stored when the package that holds them is written.
            if (p.getVoiceMailFeature() != null) p.getVoiceMailFeature().save();
            if (p.getIncomingSMSFeature() != null) p.getIncomingSMSFeature().save();
            if (p.getPriceLevel() != null) p.getPriceLevel().save();
            // save returns the new row id, which the products below store as pack_id and which
            // getFullInfo later matches on.
            Long packId = p.save();
            // A package without a product list is stored with no products.
            if (p.getProduct() == null) continue;
            for (Product pr : p.getProduct()) {
                pr.setPack_id(packId);
                // The registration id is stored too, so a Package read alone from its table can
                // still find its product by pack_reg_id, as SMSConversationFragment.setPack does.
                pr.setPack_reg_id(p.getPackageRegistrationID());
                pr.save();
            }
        }
        // The user row is written last, after all package and product rows.
        save();
    }

    /**
     * The DID of the first product of the package, or null.
     */
    public static String getDidNumber(UserInfo info, String packageRegistrationId) {
        // Only the packages held in the given object are searched, so info should come from
        // getFullInfo or parsed JSON. A matching package with no products does not stop the loop;
        // later packages with the same id are still checked.
        if (info == null || packageRegistrationId == null) return null;
        for (Package p : info.getPackages()) {
            if (packageRegistrationId.equals(p.getPackageRegistrationID()) && p.getProduct() != null && !p.getProduct().isEmpty())
                return p.getProduct().get(0).getDID();
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    @JsonProperty("Packages")
    public List<Package> getPackages() {
        return packages;
    }

    // A JSON null keeps the list non-null, since ObjParser iterates it.
    @JsonProperty("Packages")
    public void setPackages(List<Package> packages) {
        this.packages = packages != null ? packages : new ArrayList<Package>();
    }

    @JsonProperty("AccountId")
    public String getAccountId() {
        return accountId;
    }

    @JsonProperty("UserId")
    public Long getUserId() {
        return userId;
    }

    @JsonProperty("UserName")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("UserName")
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @JsonProperty("FirstName")
    public String getFirstName() {
        return firstName;
    }

    @JsonProperty("FirstName")
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @JsonProperty("LastName")
    public String getLastName() {
        return lastName;
    }

    @JsonProperty("LastName")
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonProperty("CurrentBalance")
    public Double getCurrentBalance() {
        return currentBalance;
    }

    @JsonProperty("Currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("PinCode")
    public String getPinCode() {
        return pinCode;
    }

    @JsonProperty("PaymentMethod")
    public String getPaymentMethod() {
        return paymentMethod;
    }

    @JsonProperty("PaymentMethodDetails")
    public String getPaymentMethodDetails() {
        return paymentMethodDetails;
    }

    public String getCurrentAccessNumber() {
        return currentAccessNumber;
    }

    public void setCurrentAccessNumber(String currentAccessNumber) {
        this.currentAccessNumber = currentAccessNumber;
    }

    public String getAccessNumberOverrideType() {
        return accessNumberOverrideType;
    }

    public void setAccessNumberOverrideType(String accessNumberOverrideType) {
        this.accessNumberOverrideType = accessNumberOverrideType;
    }

    public String getAccessNumberSelectionType() {
        return accessNumberSelectionType;
    }

    public void setAccessNumberSelectionType(String accessNumberSelectionType) {
        this.accessNumberSelectionType = accessNumberSelectionType;
    }
}
