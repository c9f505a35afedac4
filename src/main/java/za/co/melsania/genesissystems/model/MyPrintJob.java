/*
 * Describes one print job aimed at a USB printer identified by product and vendor id, with the
 * text to send in PRINT_BODY. Equality and hashing use JOB_ID and both USB ids and ignore
 * PRINT_BODY. Clone gives a field-by-field copy.
 */
package za.co.melsania.genesissystems.model;

import java.io.Serializable;
import java.util.Objects;

public class MyPrintJob implements Serializable, Cloneable {

    public String   JOB_ID          = "";
    public int      USB_ProductId   = 0;
    public int      USB_VendorId    = 0;
    public String   PRINT_BODY      = "";

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        MyPrintJob that = (MyPrintJob) o;
        // Two jobs with the same JOB_ID and the same printer ids are equal even when their bodies
        // differ, so a set or map holds only one of them.
        return USB_ProductId == that.USB_ProductId &&
                USB_VendorId  == that.USB_VendorId &&
                Objects.equals(JOB_ID, that.JOB_ID);

    }

    @Override
    public int hashCode() {
        return Objects.hash(JOB_ID, USB_ProductId, USB_VendorId);
    }
    @Override
    public MyPrintJob clone(){
        try{
            // Object.clone copies each field, and with only ints and Strings the copy's fields can
            // be reassigned without touching the original.
            return (MyPrintJob)super.clone();
        }catch(CloneNotSupportedException e){
            throw new AssertionError();//should not happen
        }
    }
}
