/*
 * Holds visit-type codes and checks whether orders, alone or across a list of addresses, carry the
 * TYPE_LIPIGAS code.
 */
package com.evnetra.drivin.app;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;

import java.util.ArrayList;

public class VisitType {
    public static final String TYPE_COLLECTIONS = "C&C";
    public  static final String TYPE_CCU = "CCU";
    public  static final String TYPE_LIPIGAS = "LIPIGAS";

    public static boolean isLipigas(Orden o){
        // The comparison ignores case, and a null tipo_visita counts as no match.
        return o.getTipo_visita() != null && o.getTipo_visita().equalsIgnoreCase(VisitType.TYPE_LIPIGAS);
    }

    /**
     * Returns true at the first matching order found; an empty list gives false.
     */
    public static boolean checkIsLipigas(ArrayList<Address> addresses){
        for (Address ad : addresses) {
            for (Orden o : ad.getOrders()) {
                if (VisitType.isLipigas(o))
                    return true;
            }
        }
        return false;
    }
}
