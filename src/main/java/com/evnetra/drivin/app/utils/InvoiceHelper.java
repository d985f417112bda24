/*
 * Computes invoice totals and payment conditions for delivery orders, reading amounts and codes
 * from an order's generic custom fields. findAction decides whether an order adds to a bill,
 * subtracts from it or is left out. findPaymentCondition maps an order to cash, cheque or credit,
 * and getPricePerProduct picks the price field by order type. The save and set methods write a
 * rounded total into custom_4 as a string, which getAmountsByVisit and getAmountsByProductList
 * later parse, so amounts should be saved before they are summed. Orders of type "CCU" use numeric
 * document codes in custom_2, while other types use small codes in custom_1, custom_2 and
 * custom_5.
 */
package com.evnetra.drivin.app.utils;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class InvoiceHelper {

    /**
     * Values returned by findAction; callers compare them with ==.
     */
    public static int ACTION_SUM = 1;
    public static int ACTION_SUBSTRACT = 2;
    public static int ACTION_NOTHING = 3;

    /**
     * These are the only strings findPaymentCondition returns, so the switch in getAmountsByVisit
     * can use them as case labels.
     */
    public static final String PAYMENT_CASH = "Efectivo";
    public static final String PAYMENT_CREDIT = "Credito";
    public static final String PAYMENT_CHEQUE = "Documento";

    // CCU document type codes, stored in custom_2 of CCU orders
    public static final int FC_PROD_CTDO = 11;
    private static final int FC_PROD_CRE = 12;
    private static final int FC_PROD_CHF = 14;
    private static final int BL_SIN_CARGO = 41;

    private static final int FC_ENV_CTDO = 51;
    private static final int FC_ENV_CRE = 52;
    private static final int FC_ENV_CHF = 54;

    private static final int NC_PROD_CTDO = 111;
    private static final int NC_PROD_CRE = 112;
    private static final int NC_PROD_CHF = 114;

    private static final int NC_ENV_CTDO = 151;
    private static final int NC_ENV_CHF = 154;

    private static final int DOCTO_SB_CTDO = 403;

    private static final int CRECCU_VTA_PRD = 771;

    private static final int CRECCU_VTA_ENVA = 772;


    /**
     * Receives the four totals in one synchronous call: bill is the signed sum of product prices
     * or custom_3, and the other three are custom_4 amounts split by payment condition.
     */
    public interface OnInvoiceHelperListener {
        void onAmounts(double cash, double cheque, double credit, double bill);
    }

    /**
     * True when any non-deposit address has an order of type "CCU" or "C&C"; the isRandom flag is
     * not read, and an empty list gives false.
     */
    public static boolean isInvoice(ArrayList<Address> addresses, boolean isRandom) {

        for (Address address : addresses) {
            if (!address.isDeposit()) {
                if (isInvoice(address.getOrders())) return true;
            }
        }

        return false;
    }

    /**
     * "C&C" counts as an invoice here but is not CCU, so such orders are priced and coded by the
     * non-CCU branches elsewhere.
     */
    public static boolean isInvoice(ArrayList<Orden> orders) {

        for (Orden order : orders) {
            if (order.getTipo_visita() != null && (order.getTipo_visita().equals("CCU") || order.getTipo_visita().equals("C&C")))
                return true;
        }

        return false;
    }

    public static boolean isInvoice(Orden order) {
        return order.getTipo_visita() != null && (order.getTipo_visita().equals("CCU") || order.getTipo_visita().equals("C&C"));
    }

    public static boolean isCCU(ArrayList<Orden> orders) {

        for (Orden order : orders) {
            if (isCCU(order))
                return true;
        }

        return false;
    }

    public static boolean isCCU(Orden order) {
        return (order.getTipo_visita() != null && order.getTipo_visita().equals("CCU"));
    }


    /**
     * Same scan as the address overload of isInvoice, but it matches only "CCU"; deposit addresses
     * are skipped.
     */
    public static boolean isCCU(ArrayList<Address> addresses, boolean isRandom) {

        for (Address address : addresses) {
            if (!address.isDeposit()) {
                if (isCCU(address.getOrders())) return true;
            }
        }

        return false;
    }

    /**
     * Sums getAmountsByVisit over every non-deposit address and reports the route totals once.
     */
    public static void getAmountsByRoute(ArrayList<Address> addresses, final OnInvoiceHelperListener listener) {

        // Single-element arrays act as mutable totals that the anonymous listener can update. This
        // works because getAmountsByVisit calls its listener before returning, so every sum is
        // complete when the final call is made.
        final double[] totalCash = {0};
        final double[] totalCheque = {0};
        final double[] totalCredit = {0};
        final double[] totalBill = {0};

        for (Address address : addresses) {
            if (!address.isDeposit()) {
                getAmountsByVisit(address.getOrders(), new OnInvoiceHelperListener() {
                    @Override
                    public void onAmounts(double cash, double cheque, double credit, double bill) {
                        totalCash[0] += cash;
                        totalCheque[0] += cheque;
                        totalCredit[0] += credit;
                        totalBill[0] += bill;
                    }
                });
            }
        }

        listener.onAmounts(totalCash[0], totalCheque[0], totalCredit[0], totalBill[0]);
    }

    /**
     * Each order counts twice. Its saved custom_4 amount goes to cash, cheque or credit according
     * to findPaymentCondition. Its bill effect comes from product prices, or from custom_3 when it
     * has no products, with the sign set by findAction.
     */
    public static void getAmountsByVisit(ArrayList<Orden> orders, OnInvoiceHelperListener listener) {

        double cash = 0;
        double credit = 0;
        double cheque = 0;
        double bill = 0;

        for (Orden order : orders) {


            // Orders with no saved amount add nothing to the payment totals; a non-numeric
            // custom_4 makes parseDouble throw NumberFormatException out of this method.
            if (order.getCustom_4() != null && !order.getCustom_4().isEmpty()) {

                String condition = findPaymentCondition(order);

                switch (condition) {
                    case PAYMENT_CASH:
                        cash += Double.parseDouble(order.getCustom_4());
                        break;
                    case PAYMENT_CHEQUE:

                        cheque += Double.parseDouble(order.getCustom_4());
                        break;
                    case PAYMENT_CREDIT:
                        credit += Double.parseDouble(order.getCustom_4());
                        break;
                }
            }

            if (order.getProductos() != null && order.getProductos().size() > 0) {

                for (Product product : order.getProductos()) {
                    // Each product adds its unit price once, not multiplied by units. For example,
                    // two products priced 500 and 300 add 800 to bill on an ACTION_SUM order and
                    // subtract 800 on an ACTION_SUBSTRACT order.
                    double price = getPricePerProduct(product, order);
                    int action = findAction(order);

                    if (action == ACTION_SUM)
                        bill = bill + price;
                    else if (action == ACTION_SUBSTRACT)
                        bill = bill - price;
                }
            } else {
                // Without products, the order's custom_3 is its bill amount; ACTION_NOTHING leaves
                // bill unchanged.
                if (order.getCustom_3() != null) {
                    int action = findAction(order);

                    if (action == ACTION_SUM)
                        bill = bill + Double.parseDouble(order.getCustom_3());
                    else if (action == ACTION_SUBSTRACT)
                        bill = bill - Double.parseDouble(order.getCustom_3());
                }
            }

        }

        listener.onAmounts(cash, cheque, credit, bill);
    }

    /**
     * Writes each order's total into custom_4. Orders with products get the sum of price ×
     * delivered_units / units, signed by findAction; the others go through setAmountValueByOrder.
     * A roundType of 0 rounds to whole units, and any other value rounds to two decimals.
     */
    public static void saveAmountValues(ArrayList<Orden> orders, int roundType) {

        for (Orden order : orders) {

            if (order.getProductos() != null && order.getProductos().size() > 0) {
                double totalAmount = 0;
                int action = findAction(order);

                for (Product product : order.getProductos()) {
                    // An ACTION_NOTHING order stops at its first product; its total stays 0, so
                    // custom_4 ends up as "0.0" after the rounding below.
                    if (action == ACTION_NOTHING) {
                        order.setCustom_4(String.valueOf(totalAmount));
                        break;
                    } else {

                        // Priced by this order's own type: CCU products from units_3, others
                        // from custom_3.
                        double priceUnit = getPricePerProduct(product, order);
                        double units = product.getDelivered_units();

                        // Example: priceUnit 1200, delivered_units 3 and units 6 add 1200 × 3 / 6
                        // = 600. Zero units gives Infinity or NaN; new BigDecimal then throws
                        // NumberFormatException, and the catch below leaves the stored total at
                        // 0.0.
                        if (action == ACTION_SUM)
                            totalAmount = totalAmount + ((priceUnit * units) / product.getUnits());
                        else if (action == ACTION_SUBSTRACT)
                            totalAmount = totalAmount - ((priceUnit * units) / product.getUnits());

                    }
                }

                double totalApproximated = 0;

                try {
                    // new BigDecimal(double) takes the exact binary value, and HALF_UP rounds that
                    // value. So 2.675, which is stored just below 2.675, rounds to 2.67 at scale
                    // 2, while 12.5 rounds to 13 at scale 0.
                    if (roundType == 0)
                        totalApproximated = new BigDecimal(totalAmount).setScale(0, RoundingMode.HALF_UP).doubleValue();
                    else
                        totalApproximated = new BigDecimal(totalAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
                } catch (Exception e) {
                }

                order.setCustom_4(String.valueOf(totalApproximated));

            }  else {
                // Orders without products take their amount from custom_3 instead.
                setAmountValueByOrder(order, roundType);
            }
        }
    }

    /**
     * CCU orders read the numeric units_3 field. Other orders parse custom_3: null or empty gives
     * 0, and non-numeric text throws NumberFormatException.
     */
    private static double getPricePerProduct(Product product, Orden order) {

        if (isCCU(order)) {
            return product.getUnits_3();
        } else {
            if (product.getCustom_3() == null || product.getCustom_3().isEmpty()) {
                return 0;
            } else {
                return Double.parseDouble(product.getCustom_3());
            }
        }
    }

    public interface OnInvoiceHelperForProductsListener {
        void onAmounts(double amount, String payCondition);
    }

    /**
     * Reports the order's saved custom_4, rounded to two decimals, together with its payment
     * condition; an empty custom_4 gives 0.0. The products argument is not read, so the amount
     * must already have been saved by one of the set methods.
     */
    public static void getAmountsByProductList(final Orden order, ArrayList<Product> products, final OnInvoiceHelperForProductsListener listener) {

        double amount = 0;

        if (order.getCustom_4() != null && !order.getCustom_4().isEmpty()) {
            amount = Double.parseDouble(order.getCustom_4());
        }

        double totalApproximated = new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();

        String condition = findPaymentCondition(order);

        listener.onAmounts(totalApproximated, condition);

    }

    /**
     * For either order type, the amount is stored in custom_4 as String.valueOf text; for example,
     * 1500.0 becomes "1500.0".
     */
    public static void setAmountValue(Double amount, Orden order) {
        if (isCCU(order)) {
            order.setCustom_4(String.valueOf(amount));
        } else {
            order.setCustom_4(String.valueOf(amount));
        }
    }

    /**
     * Only orders with status id 2 and a non-empty custom_3 get a nonzero amount; all others store
     * "0.0". Example: custom_3 "1234.5" with ACTION_SUBSTRACT and roundType 0 gives -1235.0,
     * because HALF_UP rounds away from zero.
     */
    public static void setAmountValueByOrder(Orden order, int roundType) {

        int action = findAction(order);
        double signedAmount = 0;

        if (order.getOrder_status_id() == 2) {
            if (order.getCustom_3() != null && !order.getCustom_3().isEmpty()) {
                double amount = Double.parseDouble(order.getCustom_3());

                if (action == ACTION_NOTHING)
                    signedAmount = 0;
                else if (action == ACTION_SUBSTRACT)
                    signedAmount = -1 * amount;
                else
                    signedAmount = amount;
            }
        }

        double totalApproximated = 0;

        if (roundType == 0) {
            totalApproximated = new BigDecimal(signedAmount).setScale(0, RoundingMode.HALF_UP).doubleValue();
        } else {
            totalApproximated = new BigDecimal(signedAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }

        order.setCustom_4(String.valueOf(totalApproximated));


    }

    /**
     * Works like the product branch of saveAmountValues, but over the given product list and
     * counting only products with status 2 or 3; products with any other status add nothing.
     */
    public static void setAmountValueByProducts(Orden order, ArrayList<Product> products, int roundType) {

        double totalAmount = 0;
        int action = findAction(order);

        for (Product product : products) {
            if (action == ACTION_NOTHING) {
                break;
            } else {
                if (product.getStatus_id() == 2 || product.getStatus_id() == 3) {
                    double priceUnit = getPricePerProduct(product, order);
                    double units = product.getDelivered_units();

                    if (action == ACTION_SUM)
                        totalAmount = totalAmount + ((priceUnit * units) / product.getUnits());
                    else if (action == ACTION_SUBSTRACT)
                        totalAmount = totalAmount - ((priceUnit * units) / product.getUnits());
                }
            }
        }

        double totalApproximated = 0;

        try {
            if (roundType == 0)
                totalApproximated = new BigDecimal(totalAmount).setScale(0, RoundingMode.HALF_UP).doubleValue();
            else
                totalApproximated = new BigDecimal(totalAmount).setScale(2, RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
        }

        order.setCustom_4(String.valueOf(totalApproximated));
    }

    /**
     * Forces the cash condition. CCU orders get FC_PROD_CTDO in custom_2, and other orders get "0"
     * in custom_5, which findPaymentCondition reads ahead of custom_2.
     */
    public static void changePaymentCondition(Orden order) {

        if (InvoiceHelper.isCCU(order)) {
            order.setCustom_2(String.valueOf(FC_PROD_CTDO));
        } else {
            order.setCustom_5("0");
        }
    }

    /**
     * Defaults to PAYMENT_CASH. For CCU orders, the CTDO, SIN_CARGO and DOCTO_SB codes map to
     * cash, the CHF codes to the cheque string and the CRE and CRECCU codes to credit; unknown
     * codes stay cash.
     */
    public static String findPaymentCondition(Orden order) {

        String condition = PAYMENT_CASH;

        if (isCCU(order)) {

            // Integer.parseInt throws NumberFormatException for a null or non-numeric custom_2,
            // and nothing here catches it, so CCU orders need a numeric code.
            switch (Integer.parseInt(order.getCustom_2())) {
                case FC_PROD_CTDO:
                case FC_ENV_CTDO:
                case NC_PROD_CTDO:
                case NC_ENV_CTDO:
                case DOCTO_SB_CTDO:
                case BL_SIN_CARGO:
                    condition = PAYMENT_CASH;
                    break;
                case FC_PROD_CHF:
                case FC_ENV_CHF:
                case NC_PROD_CHF:
                case NC_ENV_CHF:
                    condition = PAYMENT_CHEQUE;
                    break;
                case FC_PROD_CRE:
                case FC_ENV_CRE:
                case NC_PROD_CRE:
                case CRECCU_VTA_PRD:
                case CRECCU_VTA_ENVA:
                    condition = PAYMENT_CREDIT;
            }


        } else {


            // Non-CCU orders with no custom_2 are treated as cash without custom_5 being read.
            if (order.getCustom_2() == null) {
                return condition;
            }

            double condVal = 0;

            try {
                condVal = Double.parseDouble(order.getCustom_2());

                // When present, custom_5 overrides custom_2. custom_2 is still parsed first, so a
                // non-numeric custom_2 returns cash even if custom_5 is valid.
                if (order.getCustom_5() != null) {
                    condVal = Double.parseDouble(order.getCustom_5());
                }

            } catch (Exception e) {
                e.printStackTrace();
                return condition;
            }

            // The cast truncates, so "1.9" becomes 1 (cheque); any value other than 0, 1 or 2
            // keeps cash.
            switch ((int) condVal) {
                case 0:
                    condition = PAYMENT_CASH;
                    break;
                case 1:
                    condition = PAYMENT_CHEQUE;
                    break;
                case 2:
                    condition = PAYMENT_CREDIT;
                    break;
            }
        }

        return condition;
    }

    /**
     * The default is ACTION_NOTHING. For CCU orders, invoice codes add, credit-note codes
     * subtract, and credit or no-charge codes do nothing. Unknown codes keep the default.
     */
    public static int findAction(Orden order) {

        int action = ACTION_NOTHING;

        if (isCCU(order)) {

            // As in findPaymentCondition, a null or non-numeric custom_2 on a CCU order throws
            // NumberFormatException from here.
            switch (Integer.parseInt(order.getCustom_2())) {
                case FC_PROD_CRE:
                case BL_SIN_CARGO:
                case DOCTO_SB_CTDO:
                case CRECCU_VTA_PRD:
                case CRECCU_VTA_ENVA:
                case FC_ENV_CRE:
                case NC_PROD_CRE:
                    action = ACTION_NOTHING;
                    break;
                case NC_PROD_CTDO:
                case NC_PROD_CHF:
                case NC_ENV_CTDO:
                case NC_ENV_CHF:
                    action = ACTION_SUBSTRACT;
                    break;

                case FC_PROD_CTDO:
                case FC_PROD_CHF:
                case FC_ENV_CTDO:
                case FC_ENV_CHF:
                    action = ACTION_SUM;

            }
        } else {

            // Non-CCU orders use custom_1: 0 adds, 1 subtracts and 2 does nothing. Other numbers
            // and a null custom_1 keep ACTION_NOTHING; for example, "0.0" parses to 0 and adds.
            if (order.getCustom_1() != null) {
                int status = 0;
                try {
                    status = (int) Double.parseDouble(order.getCustom_1());
                    switch (status) {
                        case 0:
                            action = ACTION_SUM;
                            break;
                        case 1:
                            action = ACTION_SUBSTRACT;
                            break;
                        case 2:
                            action = ACTION_NOTHING;
                            break;
                    }
                } catch (Exception e) {
                    // A non-numeric value does nothing, so every caller skips the order.
                    action = ACTION_NOTHING;
                    e.printStackTrace();
                }

            }
        }

        return action;
    }

}
