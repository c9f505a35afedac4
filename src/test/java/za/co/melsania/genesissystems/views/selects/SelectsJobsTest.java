package za.co.melsania.genesissystems.views.selects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import za.co.melsania.genesissystems.GENESIS;
import za.co.melsania.genesissystems.R;
import za.co.melsania.genesissystems.model.POSTillMaster;
import za.co.melsania.genesissystems.model.TrolleyItem;
import za.co.melsania.genesissystems.views.NFCReaderActivity;
import za.co.melsania.standalonestock.ProgramHost;
import za.co.melsania.standalonestock.SignedIn;

/**
 * Job 49 (Blue Label vouchers bought through the manufacturer and voucher pickers against the
 * stand-in, the voucher log and its cancel in the settings, the transaction types) and, from job 50,
 * the till picker, weighing a product on a USB scale and the NFC reader. Each begins signed in on
 * the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = SelectsJobsTest.UsbScale.class)
public class SelectsJobsTest {
    private final ProgramHost host = new ProgramHost();

    /** The USB scale at the other end of the cable: answers each read of its IN endpoint with the next weight report. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbScale extends ShadowUsbDeviceConnection {
        static final Deque<byte[]> reports = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout);
            byte[] report = reports.poll();
            if (report == null) return -1; // nothing within the timeout
            System.arraycopy(report, 0, buffer, 0, Math.min(report.length, length));
            return report.length;
        }
    }

    @Before
    public void signIn() throws Exception {
        host.startServer();
        SignedIn.signIn(host);
        // a build without licence use (the loader's BY_PASS_LIC): the stand-in refuses every licence
        SignedIn.behindLicence(host.top());
    }

    @After
    public void tearDown() {
        host.stop();
        UsbScale.reports.clear();
    }

    static List<String> rows(String sql, String... args) {
        return ProgramHost.rows("core.db", sql, args);
    }

    private List<String> serverSales() throws Exception {
        List<String> out = new ArrayList<>();
        JsonArray sales = host.server.database().query("SELECT [TRANSREF],[PRODUCT_CODE],[STATUS] FROM [BLUELABELSALES] ORDER BY [RECID]");
        sales.forEach(e -> out.add(e.getAsJsonObject().get("TRANSREF").getAsString() + "|" + e.getAsJsonObject().get("PRODUCT_CODE").getAsString()
                + "|" + e.getAsJsonObject().get("STATUS").getAsString()));
        return out;
    }

    /** Opens a screen from the one on top, as the program's startActivity does. */
    private Activity open(Intent intent) {
        host.top().startActivity(intent);
        host.settle();
        return host.top();
    }

    private String dialogText() {
        List<Dialog> shown = ProgramHost.dialogs();
        TextView message = shown.isEmpty() ? null : shown.get(shown.size() - 1).findViewById(R.id.message);
        return message == null ? "" : message.getText().toString().trim();
    }

    private void tapItem(int listId, String text) {
        AdapterView<?> grid = (AdapterView<?>) host.find(listId);
        for (int i = 0; i < grid.getCount(); i++) {
            TextView title = grid.getAdapter().getView(i, null, grid).findViewById(R.id.title);
            if (title != null && title.getText().toString().contains(text)) {
                grid.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("No " + text + " on\n" + host.screen());
    }

    /** Buys a voucher through the manufacturer and voucher pickers; returns its server reference. */
    private String buyVoucher(String manufacturer, String value) throws Exception {
        Activity manufacturers = open(new Intent(host.top(), SelectBlueLabelManuActivity.class));
        tapItem(R.id.lstEvents, manufacturer);
        assertTrue(host.screen(), host.top() instanceof SelectBlueLabelVoucherActivity);
        tapItem(R.id.lstEvents, value);
        assertTrue(host.screen(), host.top() == manufacturers);
        host.click(R.id.btnPower);
        List<String> sales = serverSales();
        return sales.get(sales.size() - 1).split("\\|")[0];
    }

    /** Home menu, Settings, the admin gate: the settings dashboard. */
    private void openSettings() {
        host.click(R.id.btnMenu);
        host.click(R.id.btnFullSettings);
        host.type(R.id.txtCode, "SYSADMIN");
        host.type(R.id.txtPassword, GENESIS.PinFormat.format(new Date()));
        host.click(R.id.button);
    }

    /** The dashboard's Blue Label tile: the voucher log. */
    private void openVoucherLog() {
        openSettings();
        host.click(R.id.btnBlueLabel);
    }

    /** Job 49: a voucher bought through the manufacturer and voucher pickers, then cancelled from the settings' voucher log. */
    @Test
    public void job49_buyVoucherThenCancelItFromTheLog() throws Exception {
        String ref = buyVoucher("MTN", "10.00");
        assertEquals(List.of("MTN", "VOD"), rows("SELECT DISTINCT MANUFACTURER_CODE FROM BlueLabelVoucher ORDER BY 1"));
        assertEquals(List.of(ref + "|MTN-AT-10|A"), serverSales());
        assertEquals(List.of(ref), rows("SELECT TransRef FROM BlueStock"));
        openVoucherLog();
        assertEquals(1, ((RecyclerView) host.find(R.id.lstEvents)).getAdapter().getItemCount());
        host.click(R.id.subCancel);
        assertEquals(List.of(ref + "|MTN-AT-10|X"), serverSales());
        assertEquals(List.of(), rows("SELECT TransRef FROM BlueStock"));
        assertTrue(host.screen(), host.screen().contains("No record found!!"));
    }

    /** A voucher the server will not reverse stays in the log, with the server's reason shown; the one it reverses leaves the list. */
    @Test
    public void voucherTheServerCannotReverseStaysInTheLog() throws Exception {
        String ref = buyVoucher("MTN", "50.00");
        buyVoucher("MTN", "10.00");
        host.server.database().update("UPDATE [BLUELABELSALES] SET [STATUS]='X' WHERE [TRANSREF]=?", ref); // reversed at the counter already
        openVoucherLog();
        host.click(R.id.subCancel);
        assertTrue(dialogText(), dialogText().contains("[BLUE LABEL REVERSAL]") && dialogText().contains("Already Cancelled"));
        assertEquals(List.of(ref), rows("SELECT TransRef FROM BlueStock"));
        assertEquals(1, ((RecyclerView) host.find(R.id.lstEvents)).getAdapter().getItemCount());
    }

    /** The voucher must cost less than the available balance (500 + 100 overdraft): nothing is bought. */
    @Test
    public void voucherAboveTheBalanceIsRefused() throws Exception {
        open(new Intent(host.top(), SelectBlueLabelManuActivity.class));
        tapItem(R.id.lstEvents, "Vodacom");
        tapItem(R.id.lstEvents, "600.00");
        assertTrue(dialogText(), dialogText().startsWith("Insufficient funds on Blue Label Account!!"));
        assertEquals(List.of(), serverSales());
        assertEquals(List.of(), rows("SELECT TransRef FROM BlueStock"));
    }

    /** Job 49: the transaction types come from the stand-in; the account info is shown. */
    @Test
    public void job49_transactionTypesAndAccountInfo() {
        open(new Intent(host.top(), SelectBlueTransTypeActivity.class));
        assertEquals(3, ((AdapterView<?>) host.find(R.id.lstEvents)).getCount());
        assertEquals(List.of("AIRTIME", "DATA", "ELEC"), rows("SELECT CODE FROM BlueLabelTransType ORDER BY CODE"));
        host.click(R.id.subAccountInfo);
        assertTrue(dialogText(), dialogText().contains("BL-778899") && dialogText().contains("600.00"));
    }

    /** Job 50: the till picker lists the imported tills and returns the one tapped. */
    @Test
    public void job50_selectTill() {
        Activity tills = open(new Intent(host.top(), SelectTillActivity.class).putExtra("USERCODE", "ADMIN"));
        RecyclerView list = (RecyclerView) host.find(R.id.lstEvents);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertTrue(tills.isFinishing());
        Intent result = shadowOf(tills).getResultIntent();
        assertEquals("ADMIN", result.getStringExtra("USERCODE"));
        assertEquals("2", String.valueOf(((POSTillMaster) result.getSerializableExtra("POSTILLMASTER")).TILLNO));
    }

    /** Job 50: a product weighed on a USB scale: the scale is chosen once, its reading becomes the item's quantity. */
    @Test
    public void job50_weighProductOnUsbScale() throws Exception {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbDevice scale = hidScale();
        shadowOf(usb).addOrUpdateUsbDevice(scale, true);
        TrolleyItem item = new TrolleyItem();
        item.StockCode = "1001";
        Activity weigh = open(new Intent(host.top(), WeighProductActivity.class).putExtra("TROLLEYITEM", item));
        // no scale saved yet: the scale dialog asks for one
        ((Spinner) host.find(R.id.spScaleTypes)).setSelection(1); // USB
        host.settle();
        ((Spinner) host.find(R.id.edtUSBScales)).setSelection(1);
        host.click(R.id.button);
        host.click(R.id.btnYes);
        assertEquals(List.of("USB|32771|2338"), rows("SELECT GROUP_CONCAT(ParamValue, '|') FROM (SELECT ParamValue FROM APPParam WHERE CO='SYS' AND ParamNo IN (65,66,67) ORDER BY ParamNo)"));
        // the system's answer to the app's permission request
        UsbScale.reports.add(new byte[]{0x03, 0x04, 0x02, 0x00, (byte) 0xE2, 0x04}); // stable, grams, 1250 g
        weigh.sendBroadcast(new Intent("za.co.melsania.genesissystems.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, scale)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true).setPackage(weigh.getPackageName()));
        host.settle();
        assertTrue(host.screen(), host.screen().contains("1250"));
        host.click(R.id.btnDone);
        host.find(R.id.btnYes).performClick();
        // the result as it leaves (closing the screen disconnects the scale and zeroes the item it holds)
        Intent result = shadowOf(weigh).getResultIntent();
        assertEquals(1250.0, result.getDoubleExtra("NET_WEIGHT", 0), 0.001);
        assertEquals(1250.0, ((TrolleyItem) result.getSerializableExtra("TROLLEYITEM")).Quantity, 0.001);
        host.settle();
    }

    static UsbDevice hidScale() {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration config = new UsbConfiguration(1, "scale", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{hid});
        return new UsbDevice.Builder("/dev/bus/usb/001/004", 2338, 32771, 0, 0, 0, "Scales Inc", "Postal Scale", "1.0",
                new UsbConfiguration[]{config}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    /** Job 50: the NFC reader (the dashboard's Scanners tile) waits for tags and reads an ISO-DEP card held to it. */
    @Test
    public void job50_nfcReader() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        openSettings();
        host.click(R.id.btnScanner);
        Activity reader = host.top();
        assertTrue(host.screen(), reader instanceof NFCReaderActivity);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(reader);
        assertEquals(reader, shadowOf(adapter).getEnabledActivity());
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{3 /* ISO_DEP */}, new Bundle[]{new Bundle()}, 0L);
        // the system delivers the tag to the reader in front (its foreground dispatch)
        host.stack.get(host.stack.size() - 1).newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        host.settle();
        assertEquals("Read failed!", ShadowToast.getTextOfLatestToast());
    }
}
