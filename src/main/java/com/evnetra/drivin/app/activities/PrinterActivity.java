/*
 * Lets a driver enter the delivered gas quantity for one order, prices it, has an external
 * document agent issue an electronic invoice (33), receipt (39) or dispatch guide (52), and prints
 * it on the built-in Sunmi printer as an issuer copy followed by a client copy. onCreate reads the
 * order, vehicle, preset volume and flags from the launching intent, and the route and address
 * from SessionCache. The calculate button runs one of four pricing formulas, which fill the shared
 * *ToPrint fields that every later step reads. The create button starts a Gendoc task that builds
 * the document from those fields and keeps the returned document id and folio, and cancel discards
 * it. Print runs ConsolidateTask, which splits the quantity over the order's products, saves the
 * order, prints, stores the PDF417 image and returns the billed amounts as the activity result; in
 * emergency-copy mode creation is skipped and the newest stored PDF417 image is reprinted with the
 * order's stored folio.
 */
package com.evnetra.drivin.app.activities;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import agent.CancelCommandResult;
import agent.ConsolidateCommandResult;
import agent.GendocCommandResult;
import agent.clients.AgentJsonSocketClient;
import agent.model.cl.DetailCL_Boleta;
import agent.model.cl.DetailCL_DOC;
import agent.model.cl.EPaymentMethod;
import agent.model.cl.EServiceIndicator;
import agent.model.cl.IdDocCL_Boleta;
import agent.model.cl.Impresion;
import agent.model.cl.ImpresionDetalle;
import agent.model.cl.ImptoReten;
import agent.model.cl.OperationCL_Boleta;
import agent.model.cl.OperationCL_DOC;
import agent.model.cl.ReceiverCL_Boleta;
import agent.model.cl.ReceiverCL_DOC;
import agent.model.cl.ReferenciaCL_DOC;
import agent.model.cl.SenderCL;
import agent.model.cl.TotalsCL_Boleta;
import agent.model.cl.TotalsCL_DOC;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.CustomProgressDialog;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DrivinFileUtils;
import com.evnetra.drivin.app.utils.NumberToWords;
import com.evnetra.drivin.app.utils.TimeUtils;
import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * One onClick dispatches by view id for the calculate, create, cancel and print buttons and the
 * signature layout, all registered in bindView.
 */
public class PrinterActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result-intent keys: finishSetResult writes the folio, payment method, quantity and the three
     * amounts under these names, always as strings. KEY_EMERGENCYCOPY is instead read as a boolean
     * from the launching intent in onCreate.
     */
    public static final String KEY_FOLIO = "folio";
    public static final String KEY_PAYMENT_METHOD = "paymentmethod";
    public static final String KEY_LITROSINYECTADOS = "litrosinyectados";
    public static final String KEY_MONTONETO = "montoneto";
    public static final String KEY_MONTOIVA = "montoiva";
    public static final String KEY_MONTOTAL = "montotal";
    public static final String KEY_EMERGENCYCOPY = "emergencycopy";
    private static String TAG = PrinterActivity.class.getSimpleName();
    /**
     * Set by innerPrinterCallback once the bound service connects and reset to null on disconnect.
     * Binding happens in onStart and is asynchronous, so this can still be null when print is
     * pressed; callPrintEmergencyCopy and ConsolidateTask check it before calling printDocument,
     * which does not check it itself.
     */
    private SunmiPrinterService printerService;
    private Address mAddress;
    /**
     * Addresses of the first cached route; index 0 supplies the depot line printed on the receipt
     * and the "sucursal" value sent with the document.
     */
    private ArrayList<Address> mAddresses;
    /**
     * Time of the last accepted print click in elapsedRealtime milliseconds; onClick ignores
     * another print click within 1000 ms of it.
     */
    private long mLastClickTime = 0L;
    /**
     * Tax rate as a fraction, derived in bindView from the order's percentage, e.g. 19 becomes
     * 0.19; every formula divides or multiplies by (1 + iva).
     */
    private double iva;
    private CustomProgressDialog customProgressDialog;
    /**
     * Integer list taken from the "sitrack" extra and only passed on, stored into the billing
     * information by saveOrder.
     */
    private ArrayList<Integer> sitrack_ids;
    /**
     * Order number_1. Most formulas treat it as a tax-included price and divide by (1 + iva);
     * formulaClienteChileCompra uses it as a net price. Zero price selects several no-charge
     * branches (hidden payment spinner, transfer indicator 6, no vehicle tax).
     */
    private double precioUnitario;
    /**
     * Order custom_8 as text. When it is non-null and not "0", calcularFormula picks the
     * automotive formula, which multiplies this value (parsed as a double) into the vehicle tax.
     */
    private String utm;
    /**
     * Order custom_1 parsed as an integer, or 1 when it is missing or not numeric; selects the
     * pricing formula in calcularFormula.
     */
    private Integer canalVenta;
    /**
     * Multiplier from litres to kilograms used when facturationKG is set: trip custom_1 parsed as
     * a double, otherwise 0.52; e.g. 100 litres times 0.52 gives 52.
     */
    private double densidadGas;
    private boolean facturationKG;
    /**
     * Null means the spinner's prompt row is selected and no method has been chosen. onClick
     * refuses to create a document while it is null unless one of the no-charge cases applies, and
     * printDocument replaces null with a non-null value before printing.
     */
    private String selectedPaymentMethod;
    private String unidadMedidaItem;
    /**
     * Order received through the "orden" parcelable extra; its billing information drives the
     * document type, receiver data and prices, and saveOrder writes the billed results back into
     * it.
     */
    private Orden mOrden;
    /**
     * The *ToPrint fields hold the rounded results of the last formula run. The document builders,
     * both print routines, saveOrder and finishSetResult read only these, so a formula must have
     * run before a document is created; showCreatedStatus(false) zeroes the price, net, tax and
     * total fields again.
     */
    private float litrosInyectadosToPrint;
    private float precioUnitarioToPrint;
    private int montoNetoSinDescToPrint;
    private int montoNetoToPrint;
    private int descuentoToPrint;
    private int ivaToPrint;
    /**
     * Rounded vehicle tax. Only formulaClienteAutomocion sets it. A nonzero value makes the guide
     * and the invoice add a retained tax of type 52 and a "52" additional-tax code on the item
     * line, and adds a tax line to the printout.
     */
    private int totalImpVheToPrint;
    private int totalToPrint;
    /**
     * Rounded injection charge from getCargoPorInyecto. A nonzero value adds a second detail line
     * with item code 102 to each document and a charge line to the printout.
     */
    private int cargoInyectoToPrint;
    private Vehicle mVehicle;
    private Route mRoute;
    private String mAssistantName;
    /**
     * Set by the calculate click once the quantity passes its checks. onClick uses it to allow
     * creating a zero-priced document without a computed amount.
     */
    private boolean isCalculated;
    /**
     * True when the caller asks only to reprint an already issued document; it disables creation,
     * skips the kilogram conversion in the formulas, and makes finishSetResult finish without
     * returning data.
     */
    private boolean emergencyCopy;
    /**
     * Document number: returned by a Gendoc task, or parsed from the billing information in
     * emergency-copy mode. It is printed, shown in the no-printer dialog, saved into the order and
     * returned to the caller.
     */
    private long folio;
    /**
     * Preset quantity from the "volume" extra. A nonzero value fills and locks the quantity field
     * and runs the calculation immediately in onCreate.
     */
    private Integer volumeValue;
    /**
     * Status id copied onto every product of the order by setDeliveredUnits before the order is
     * saved.
     */
    private int order_status_id;
    /**
     * Id of the document generated by the last successful Gendoc task. CancelTask and
     * ConsolidateTask need it and set it back to null on success, so null means no document is
     * waiting to be cancelled or consolidated.
     */
    protected UUID docIdCreated;
    private TextView textViewDocType;
    private Spinner spinnerPaymentMethod;
    private Button buttonCreate;
    private Button buttonCancel;
    private Button button_calcular;
    private Button buttonPrint;
    private EditText editText_litros;
    private View layoutPrices;
    private View layout_4;
    private View layout_5;
    private View layout_6;
    private View layout_7;
    private View layout_signature;
    private ImageView img_check_signature;
    private TextView textViewValue1;
    private TextView textViewValue2;
    private TextView textViewValue3;
    private TextView textViewValue4;
    private TextView textViewValue5;
    private TextView textViewValue6;
    private TextView textViewValue7;
    private TextView textViewTitle1;
    private TextView textViewTitle2;
    private TextView textViewTitle3;
    private TextView textViewTitle4;
    private TextView textViewTitle5;
    private TextView textViewTitle6;
    private TextView textViewTitle7;
    /**
     * Pattern "#" prints whole numbers with no grouping separator; the amounts it formats were
     * already rounded half-up to integers.
     */
    private DecimalFormat decimalFormat;


    /**
     * Receives the printer service once the binding started in onStart connects, and loses it when
     * the service disconnects.
     */
    InnerPrinterCallback innerPrinterCallback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            try {
                printerService = service;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onDisconnected() {
            printerService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);

        // Installs a process-wide handler: it records the throwable in Crashlytics, schedules
        // MainActivity to start about 100 ms later with a "crash" extra and cleared task flags,
        // then finishes and kills the process with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, @NonNull Throwable e) {
                FirebaseCrashlytics.getInstance().recordException(e);

                Intent mStartActivity = new Intent(PrinterActivity.this, MainActivity.class);
                mStartActivity.putExtra("crash", true);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                int mPendingIntentId = 0;
                // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
                PendingIntent mPendingIntent = PendingIntent.getActivity(MainApplication.get().getBaseContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager) MainApplication.get().getBaseContext().getSystemService(Context.ALARM_SERVICE);
                // AlarmManager.RTC uses wall-clock time and does not wake the device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                finish();
                System.exit(2);
            }
        });

        final SessionCache mSessionCache = SessionCache.getCache(this);
        // The "orden" parcelable must be present; the lines below dereference it without checks.
        mOrden = getIntent().getParcelableExtra("orden");

        mAddress = mSessionCache.getActiveAddress();
        // getInt returns 0 when the extra is absent, so volumeValue is 0 rather than null in that
        // case and the preset block below is skipped.
        volumeValue = getIntent().getExtras().getInt("volume");
        order_status_id = getIntent().getExtras().getInt("order_status_id");
        sitrack_ids = getIntent().getExtras().getIntegerArrayList("sitrack");
        mVehicle = getIntent().getParcelableExtra("vehicle");
        emergencyCopy = getIntent().getExtras().getBoolean(KEY_EMERGENCYCOPY);

        // A missing billing description becomes "Gas Granel", so the item name and description
        // sent in the documents and printed on the issuer copy are never null.
        if (mOrden.getBilling_information().getDescription() == null) {
            mOrden.getBilling_information().setDescription("Gas Granel");
        }


        decimalFormat = new DecimalFormat("#");
        // The session cache must hold at least one route; get(0) throws on an empty list.
        mRoute = mSessionCache.getRouteList().get(0);
        mAddresses = mRoute.getAddresses();
        mAssistantName = "";
        // Only the first assistant's full name is used, and an empty string otherwise;
        // createPersonalizados sends it as "Ayudante".
        if (mRoute.getAssistants() != null && mRoute.getAssistants().size() > 0)
            mAssistantName = mRoute.getAssistants().get(0).getFull_name();


        // bindView must run before the preset-volume block because it finds the views and reads
        // the price, tax and channel that the formula uses.
        bindView();


        // performClick runs onClick synchronously, so the formula has already filled the display
        // and the *ToPrint fields before the calculate button is disabled.
        if (volumeValue != null && volumeValue != 0) {
            editText_litros.setText("" + volumeValue);
            editText_litros.setEnabled(false);
            button_calcular.performClick();
            button_calcular.setEnabled(false);
        }


        // Runs after bindView, whose showCreatedStatus(false) enables creation; applying this
        // afterwards leaves only the print button enabled.
        if (emergencyCopy) {
            setEmergencyCopyConfig();
        }

    }

    /**
     * Reprint mode: takes the payment method and folio already stored on the billing information
     * instead of asking for them. Long.parseLong throws when the stored folio is null or not
     * numeric.
     */
    private void setEmergencyCopyConfig() {
        layout_signature.setEnabled(false);

        spinnerPaymentMethod.setVisibility(View.INVISIBLE);
        spinnerPaymentMethod.setEnabled(false);

        selectedPaymentMethod = mOrden.getBilling_information().getPayment_method();
        folio = Long.parseLong(mOrden.getBilling_information().getFolio());

        buttonPrint.setEnabled(true);
        buttonCancel.setEnabled(false);
        buttonCreate.setEnabled(false);
        buttonPrint.setBackgroundResource(R.drawable.roundcorner_blue);
        buttonCancel.setBackgroundResource(R.drawable.roundcorner_white);
        buttonCreate.setBackgroundResource(R.drawable.roundcorner_white);
    }


    /**
     * The service binding is asynchronous; printerService is only set once
     * innerPrinterCallback.onConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            InnerPrinterManager.getInstance().bindService(PrinterActivity.this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * The active address is re-read from the cache because the signature screen started from
     * onClick works on the cached address; showCheck then updates the signature tick from it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mAddress = SessionCache.getCache(this).getActiveAddress();
        showCheck();
    }

    /**
     * Unbinds the printer service bound in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            InnerPrinterManager.getInstance().unBindService(PrinterActivity.this, innerPrinterCallback);
        } catch (InnerPrinterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides finding views, this reads the tax rate, unit price, UTM value and sales channel from
     * the order and sets up the payment spinner, density and kilogram mode, so it must run before
     * any formula.
     */
    private void bindView() {
        customProgressDialog = new CustomProgressDialog();


        layout_signature = findViewById(R.id.layout_signature);
        img_check_signature = (ImageView) findViewById(R.id.img_check_signature);
        layoutPrices = findViewById(R.id.layoutPrices);
        editText_litros = (EditText) findViewById(R.id.editText_litros);
        buttonPrint = (Button) findViewById(R.id.buttonPrint);
        spinnerPaymentMethod = (Spinner) findViewById(R.id.spinnerPaymentMethod);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCreate = (Button) findViewById(R.id.buttonCreate);
        textViewDocType = (TextView) findViewById(R.id.textViewDocType);
        textViewValue1 = (TextView) findViewById(R.id.textViewValue1);
        textViewValue2 = (TextView) findViewById(R.id.textViewValue2);
        textViewValue3 = (TextView) findViewById(R.id.textViewValue3);
        textViewValue4 = (TextView) findViewById(R.id.textViewValue4);
        textViewValue5 = (TextView) findViewById(R.id.textViewValue5);
        textViewValue6 = (TextView) findViewById(R.id.textViewValue6);
        textViewValue7 = (TextView) findViewById(R.id.textViewValue7);
        textViewTitle1 = (TextView) findViewById(R.id.textViewTitle1);
        textViewTitle2 = (TextView) findViewById(R.id.textViewTitle2);
        textViewTitle3 = (TextView) findViewById(R.id.textViewTitle3);
        textViewTitle4 = (TextView) findViewById(R.id.textViewTitle4);
        textViewTitle5 = (TextView) findViewById(R.id.textViewTitle5);
        textViewTitle6 = (TextView) findViewById(R.id.textViewTitle6);
        textViewTitle7 = (TextView) findViewById(R.id.textViewTitle7);
        layout_4 = findViewById(R.id.layout_4);
        layout_5 = findViewById(R.id.layout_5);
        layout_6 = findViewById(R.id.layout_6);
        layout_7 = findViewById(R.id.layout_7);
        button_calcular = (Button) findViewById(R.id.button_calcular);

        // number_2 holds a percentage; e.g. 19 divided by 100 gives 0.19.
        iva = mOrden.getNumber_2();
        iva = iva / 100; // formats percentage

        // An order with no rate falls back to 0.19 unless its payment option equals the compared
        // value.
        if (iva == 0.0 && !mOrden.getBilling_information().getPayment_option().equals("")) {
            iva = 0.19;
        }


        precioUnitario = mOrden.getNumber_1();
        utm = mOrden.getCustom_8();
        try{
            Log.i(TAG,"Canal venta: " +mOrden.getCustom_1());

            // A null or non-numeric custom_1 throws here, and the catch falls back to channel 1.
            canalVenta = Integer.valueOf(mOrden.getCustom_1());
        }catch (Exception e){
            canalVenta = 1;
        }

        Log.i(TAG,"" +utm);
        Log.i(TAG,"" +mOrden.getNumber_2());
        Log.i(TAG,"Canal: "+canalVenta);

        button_calcular.setOnClickListener(this);
        buttonPrint.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonCreate.setOnClickListener(this);
        layout_signature.setOnClickListener(this);

        textViewDocType.setText(getNameDoc());

        // Starts in the not-created state: create enabled, print and cancel disabled, printed
        // amounts zeroed.
        showCreatedStatus(false);
        setSpinnerAdapter();

        // In no-charge cases (client types 30 or 40, type 35 with zero price, or zero price with
        // the compared payment option) the spinner is hidden and the method set to a non-null
        // value, so onClick and printDocument do not require a choice.
        if ((mOrden.getBilling_information().getPayment_option().equals("") && precioUnitario == 0) || (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40") || (mAddress.getClient_type().equals("35") && precioUnitario == 0)))) {
            spinnerPaymentMethod.setVisibility(View.INVISIBLE);
            spinnerPaymentMethod.setEnabled(false);
            selectedPaymentMethod = "";
        }

        // True only when billing custom_1 is non-null and, upper-cased, equals the compared value;
        // it switches all formulas to converting the quantity with densidadGas.
        facturationKG = mOrden.getBilling_information().getCustom_1() == null || !mOrden.getBilling_information().getCustom_1().toUpperCase().equals("") ? false : true;
        if (mAddress.getTrip_custom_1() != null) {
            // A non-numeric trip custom_1 throws NumberFormatException here.
            densidadGas = Double.parseDouble(mAddress.getTrip_custom_1());
        } else {
            densidadGas = ((double) 52 / 100);
        }
        unidadMedidaItem = facturationKG ? "" : "";
    }

    /**
     * Row 0 is the prompt, row 1 is cash ("Contado"), and row 2 ("Crédito") is only added when
     * Orden.getIsCreditOrder accepts the order's custom_2.
     */
    private void setSpinnerAdapter() {

        List<String> list = new ArrayList();
        list.add(getString(R.string.select_payment_condition));
        list.add("Contado");
        if (Orden.getIsCreditOrder(mOrden.getCustom_2())) {
            list.add("Crédito");
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.simple_spinner_selected_item, list);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinnerPaymentMethod.setAdapter(arrayAdapter);
        spinnerPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position maps to the method value: 0 clears it to null so creation asks for
                // a choice, while 1 and 2 each set a non-null value that the document builders and
                // printouts later compare.
                switch (position) {
                    case 0:
                        selectedPaymentMethod = null;
                        break;
                    case 1:
                        selectedPaymentMethod = "";
                        break;
                    case 2:
                        selectedPaymentMethod = "";
                        break;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sends one raw command for bold on and another for bold off through the printer service; a
     * RemoteException is only logged, so printing continues without the style change.
     */
    private void sunmiSetBold(boolean bold) {
        try {
            if (bold) {
                printerService.sendRAWData(new byte[]{}, null);
            } else {
                printerService.sendRAWData(new byte[]{}, null);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Elige la fórmula de precio según el canal de venta
    private void calcularFormula() {
        // Channels 0, 1, 3 and 5 use the automotive formula when a UTM value is set, else choose
        // between the tax-included and the net-price formula by payment option; channel 4 uses the
        // public-purchase formula. Any other channel runs no formula, leaving the displayed and
        // *ToPrint values as they were.
        if ((canalVenta == 0 || canalVenta == 1 || canalVenta == 3) || (canalVenta == 5)) {
            if (utm != null && !utm.equals("0"))
                formulaClienteAutomocion();
            else
                if (mOrden.getBilling_information().getPayment_option().equals(""))
                formulaClienteNormalConIva();
            else
                formulaClienteNormal();
        } else if (canalVenta == 4) {
            formulaClienteChileCompra();
        }
    }
    /**
     * Returns a per-delivery adjustment only when the order's delivery date equals today's date
     * from TimeUtils.getServerTime: billing number_1 as a positive charge, otherwise billing
     * number_2 negated as a reduction, otherwise 0. With con_iva false the value is made net, e.g.
     * 11900 with iva 0.19 gives 10000.
     */
    private double getCargoPorInyecto(boolean con_iva) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Long currentDate = TimeUtils.getServerTime(this, true);
        String date = format.format(currentDate);
        String deliveryDate = date;
        // Only the "yyyy-MM-dd" prefix is read, so a trailing time is ignored. If parsing fails,
        // deliveryDate keeps today's value and the adjustment still applies.
        try {
            deliveryDate = format.format(format.parse(mOrden.getDelivery_date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (deliveryDate.equals(date)) {
            if (mOrden.getBilling_information().getNumber_1() != 0D) {
                if (con_iva) {
                    return mOrden.getBilling_information().getNumber_1();
                } else {
                    return mOrden.getBilling_information().getNumber_1() / (1D + iva);
                }
            }
            if (mOrden.getBilling_information().getNumber_2() != 0D) {
                if (con_iva) {
                    return -mOrden.getBilling_information().getNumber_2();
                } else {
                    return -mOrden.getBilling_information().getNumber_2() / (1D + iva);
                }
            }
        }
        return 0D;

    }

    // Precio unitario con IVA incluido: el neto se obtiene dividiendo por (1 + iva)
    private void formulaClienteNormal() {
        // The quantity is read as a double here, so decimals are accepted. In kilogram mode it is
        // converted and rounded half-up to whole kilograms, e.g. 100 litres times 0.52 gives 52;
        // emergency copies skip the conversion.
        double litrosInyectados;
        try {
            litrosInyectados = Double.valueOf(editText_litros.getText().toString());

            if (facturationKG) {
                if (!emergencyCopy) {
                    double litrosKgRaw = litrosInyectados * densidadGas;
                    litrosInyectados = Integer.parseInt(BigDecimal.valueOf(litrosKgRaw).setScale(0, RoundingMode.HALF_UP).toPlainString());
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Debe insertar una cantidad valida.", Toast.LENGTH_SHORT).show();
            return;
        }


        layoutPrices.setVisibility(View.VISIBLE);
        // Net unit price from the tax-included price, e.g. 1190 / 1.19 = 1000; with 100 litres the
        // net value is 100000.
        double precioUnitarioTotal = precioUnitario / (1D + iva);
        double valorNeto = litrosInyectados * precioUnitarioTotal;


        //descuento y cargo
        double descuentoUnitario = 0D;
        try {
            if (mOrden.getCustom_9() != null && Double.valueOf(mOrden.getCustom_9()) != 0) {
                // custom_9 is applied in tenths of a percent of the net value, e.g. 50 gives (0.5
                // * 100000) / 10 = 5000, i.e. 5 %. The sign is kept: the printouts label a
                // positive result as a charge and a negative one as a discount.
                descuentoUnitario += ((Double.valueOf(mOrden.getCustom_9()) / 100D) * valorNeto) / 10D;
            }
            if (mOrden.getCustom_10() != null && Double.valueOf(mOrden.getCustom_10()) != 0) {
                // custom_10 is a tax-included amount per unit, made net and multiplied by the
                // quantity, e.g. -11.9 / 1.19 * 100 = -1000.
                descuentoUnitario += (Double.valueOf(mOrden.getCustom_10()) / (1D + iva)) * litrosInyectados;
            }
        } catch (Exception e) {
            descuentoUnitario = 0D;
        }

        // For client types 26 to 29 and 35 the adjustment is folded into the unit price and
        // cleared, so documents show one adjusted price and no separate discount; e.g. -5000 over
        // 100 litres turns 1000 into 950 and the net value into 95000.
        if (descuentoUnitario != 0D && (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("26") || mAddress.getClient_type().equals("27") || mAddress.getClient_type().equals("28") || mAddress.getClient_type().equals("29") || mAddress.getClient_type().equals("35")))) {
            precioUnitarioTotal += descuentoUnitario / litrosInyectados;
            valorNeto = litrosInyectados * precioUnitarioTotal;
            descuentoUnitario = 0D;
        }

        // The discount is signed, so adding it lowers the net total when it is negative.
        double total = valorNeto + descuentoUnitario;

        double CargoXInyecto = getCargoPorInyecto(false);
        total += CargoXInyecto;


        // Tax and gross total are computed on the net total after the discount and the charge,
        // e.g. 100000 gives 19000 tax and 119000 total.
        double valorIva = total * iva;
        double valorTotal = (total) * (1D + iva);

        textViewTitle1.setText("Total neto sin descuento:");
        textViewTitle2.setText("Descuento:");
        textViewTitle3.setText("Total neto:");
        textViewTitle4.setText("");
        textViewTitle5.setText("Total documento:");

        // Each amount is rounded half-up to whole pesos on its own, so the rounded net and tax
        // need not add up exactly to the rounded total.
        String montoNetoSinDesctoString = BigDecimal.valueOf(valorNeto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String descuentoString = BigDecimal.valueOf(descuentoUnitario).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String montoNetoString = BigDecimal.valueOf(total).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorIvaString = BigDecimal.valueOf(valorIva).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorTotalString = BigDecimal.valueOf(valorTotal).setScale(0, RoundingMode.HALF_UP).toPlainString();

        textViewValue1.setText(decimalFormat.format(Double.valueOf(montoNetoSinDesctoString)));
        textViewValue2.setText(decimalFormat.format(Double.valueOf(descuentoString)));
        textViewValue3.setText(decimalFormat.format(Double.valueOf(montoNetoString)));
        textViewValue4.setText(decimalFormat.format(Double.valueOf(valorIvaString)));
        textViewValue5.setText(decimalFormat.format(Double.valueOf(valorTotalString)));

        String cargoInyectoString = BigDecimal.valueOf(CargoXInyecto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        // The charge row shows the billing custom_2 label and is hidden when there is no charge;
        // in that case cargoInyectoToPrint is not written here.
        if (CargoXInyecto != 0) {
            textViewTitle7.setText(mOrden.getBilling_information().getCustom_2());
            textViewValue7.setText(decimalFormat.format(Double.valueOf(cargoInyectoString)));
            cargoInyectoToPrint = Integer.parseInt(cargoInyectoString);
        } else {
            layout_7.setVisibility(View.GONE);
        }

        textViewTitle6.setVisibility(View.GONE);
        textViewValue6.setVisibility(View.GONE);


        // The unit price is kept to four decimals, then stored as a float for the documents and
        // the printout.
        String precioUnitarioRound = BigDecimal.valueOf(precioUnitarioTotal).setScale(4, RoundingMode.HALF_UP).toPlainString();

        precioUnitarioToPrint = Float.parseFloat(precioUnitarioRound);

        Log.i(TAG, "precioUnitarioRound: " + precioUnitarioRound + " to print: " + String.format(Locale.US, "", precioUnitarioToPrint).replace('.', ','));

        montoNetoSinDescToPrint = Integer.parseInt(montoNetoSinDesctoString);
        montoNetoToPrint = Integer.parseInt(montoNetoString);
        ivaToPrint = Integer.parseInt(valorIvaString);
        totalToPrint = Integer.parseInt(valorTotalString);
        descuentoToPrint = Integer.parseInt(descuentoString);


        // This formula keeps one decimal of quantity, e.g. 52.46 becomes 52.5; the other formulas
        // read an integer quantity.
        String litrosInyectadosString = BigDecimal.valueOf(litrosInyectados).setScale(1, RoundingMode.HALF_UP).toPlainString();
        litrosInyectadosToPrint = Float.parseFloat(litrosInyectadosString);
        Log.i(TAG, "LITROS INYECTADOS: " + String.format(Locale.US, "", litrosInyectadosToPrint).replace('.', ','));


        Log.i(TAG, "formulaClienteNormal: " + valorNeto);
        Log.i(TAG, "Descuento: " + descuentoUnitario);
        Log.i(TAG, "Total Neto: " + total);
        Log.i(TAG, "" + total * iva);
        Log.i(TAG, "Total Documento: " + (valorTotal));

    }

    // El precio unitario ya incluye IVA: el total sale directo y el neto se obtiene dividiendo por (1 + iva)
    private void formulaClienteNormalConIva() {
        int litrosInyectados;
        try {
            // Integer.parseInt rejects decimal input such as "10.5" with the toast, even though
            // the calculate click itself accepts decimals.
            litrosInyectados = Integer.parseInt(editText_litros.getText().toString());

            if (facturationKG) {
                if (!emergencyCopy) {
                    double litrosKgRaw = (double) litrosInyectados * densidadGas;
                    litrosInyectados = Integer.parseInt(BigDecimal.valueOf(litrosKgRaw).setScale(0, RoundingMode.HALF_UP).toPlainString());
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Debe insertar una cantidad valida.", Toast.LENGTH_SHORT).show();
            return;
        }


        layoutPrices.setVisibility(View.VISIBLE);
        // Here the price is taken as tax-included and multiplied directly, e.g. 1190 * 100 =
        // 119000 gross.
        double valorNeto = precioUnitario * litrosInyectados;


        //descuento y cargo
        double descuentoUnitario = 0D;
        try {
            if (mOrden.getCustom_9() != null && Double.valueOf(mOrden.getCustom_9()) != 0) {
                descuentoUnitario += ((Double.valueOf(mOrden.getCustom_9()) / 100D) * valorNeto) / 10D;
            }
            if (mOrden.getCustom_10() != null && Double.valueOf(mOrden.getCustom_10()) != 0) {
                // Unlike the net formulas, custom_10 is applied as a gross amount per unit, with
                // no division by (1 + iva).
                descuentoUnitario += Double.valueOf(mOrden.getCustom_10()) * litrosInyectados;
            }
        } catch (Exception e) {
            descuentoUnitario = 0D;
        }

        // The charge is taken with tax, so the gross total is the sum of price, discount and
        // charge.
        double CargoXInyecto = getCargoPorInyecto(true);
        double total = valorNeto + descuentoUnitario + CargoXInyecto;

        // Net and tax are split out of the gross total, e.g. 119000 / 1.19 = 100000 net and 19000
        // tax.
        double montoNeto = total / (1D + iva);
        double valorIva = total / (1D + iva) * iva;

        textViewTitle1.setText("Total neto sin descuento:");
        textViewTitle2.setText("Descuento:");
        textViewTitle3.setText("Total neto:");
        textViewTitle4.setText("");
        textViewTitle5.setText("Total documento:");

        String montoNetoSinDesctoString = BigDecimal.valueOf(valorNeto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String descuentoString = BigDecimal.valueOf(descuentoUnitario).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorTotalString = BigDecimal.valueOf(total).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String montoNetoString = BigDecimal.valueOf(montoNeto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorIvaString = BigDecimal.valueOf(valorIva).setScale(0, RoundingMode.HALF_UP).toPlainString();

        textViewValue1.setText(decimalFormat.format(Double.valueOf(montoNetoSinDesctoString)));
        textViewValue2.setText(decimalFormat.format(Double.valueOf(descuentoString)));
        textViewValue3.setText(decimalFormat.format(Double.valueOf(montoNetoString)));
        textViewValue4.setText(decimalFormat.format(Double.valueOf(valorIvaString)));
        textViewValue5.setText(decimalFormat.format(Double.valueOf(valorTotalString)));

        String cargoInyectoString = BigDecimal.valueOf(CargoXInyecto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        if (CargoXInyecto != 0) {
            textViewTitle7.setText(mOrden.getBilling_information().getCustom_2());
            textViewValue7.setText(decimalFormat.format(Double.valueOf(cargoInyectoString)));
            cargoInyectoToPrint = Integer.parseInt(cargoInyectoString);
        } else {
            layout_7.setVisibility(View.GONE);
        }

        // Row 6 is used only by the automotive formula; here its whole layout is hidden.
        layout_6.setVisibility(View.GONE);
        textViewTitle6.setVisibility(View.GONE);
        textViewValue6.setVisibility(View.GONE);


        // The printed unit price is the tax-included price, not a net price.
        String precioUnitarioRound = BigDecimal.valueOf(precioUnitario).setScale(4, RoundingMode.HALF_UP).toPlainString();

        precioUnitarioToPrint = Float.parseFloat(precioUnitarioRound);

        Log.i(TAG, "precioUnitarioRound: " + precioUnitarioRound + " to print: " + String.format(Locale.US, "", precioUnitarioToPrint).replace('.', ','));

        montoNetoSinDescToPrint = Integer.parseInt(montoNetoSinDesctoString);
        totalToPrint = Integer.parseInt(valorTotalString);
        descuentoToPrint = Integer.parseInt(descuentoString);

        String litrosInyectadosString = BigDecimal.valueOf(litrosInyectados).setScale(0, RoundingMode.HALF_UP).toPlainString();
        litrosInyectadosToPrint = Float.parseFloat(litrosInyectadosString);
        montoNetoToPrint = Integer.parseInt(montoNetoString);
        ivaToPrint = Integer.parseInt(valorIvaString);
        Log.i(TAG, "LITROS INYECTADOS: " + String.format(Locale.US, "", litrosInyectadosToPrint).replace('.', ','));


        Log.i(TAG, "Descuento: " + descuentoUnitario);
        Log.i(TAG, "Total Neto: " + total);
        Log.i(TAG, "" + total * iva);
    }

    // Cliente con UTM: se agrega el impuesto vehicular al total del documento
    private void formulaClienteAutomocion() {
        // Same integer quantity read and kilogram conversion as the tax-included formula.
        int litrosInyectados;
        try {
            litrosInyectados = Integer.parseInt(editText_litros.getText().toString());

            if (facturationKG) {
                if (!emergencyCopy) {
                    double litrosKgRaw = (double) litrosInyectados * densidadGas;
                    litrosInyectados = Integer.parseInt(BigDecimal.valueOf(litrosKgRaw).setScale(0, RoundingMode.HALF_UP).toPlainString());
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Debe insertar una cantidad valida.", Toast.LENGTH_SHORT).show();
            return;
        }


        layoutPrices.setVisibility(View.VISIBLE);

        double impto = mOrden.getNumber_3();
        Log.i(TAG, "" + impto);
        // A zero number_3 falls back to a 0.14 rate.
        impto = impto == 0D ? 0.14D : impto;

        // Vehicle tax is UTM times quantity times rate / 100, e.g. 60000 * 100 * 0.14 / 100 =
        // 8400. Double.valueOf throws here when the UTM text is not numeric, and this line is
        // outside the try.
        double impuestoVehicular = Double.valueOf(utm) * litrosInyectados * impto / 100D;
        // A zero-priced delivery carries no vehicle tax.
        if (precioUnitario == 0) {
            impuestoVehicular = 0D;
        }

        double precioUnitarioTotal = precioUnitario / (1D + iva);
        double valorNeto = litrosInyectados * precioUnitarioTotal;


        //descuento y cargo
        double descuentoUnitario = 0D;
        try {
            if (mOrden.getCustom_9() != null && Double.valueOf(mOrden.getCustom_9()) != 0) {
                descuentoUnitario += ((Double.valueOf(mOrden.getCustom_9()) / 100D) * valorNeto) / 10D;
            }
            if (mOrden.getCustom_10() != null && Double.valueOf(mOrden.getCustom_10()) != 0) {
                descuentoUnitario += (Double.valueOf(mOrden.getCustom_10()) / (1D + iva)) * litrosInyectados;
            }
        } catch (Exception e) {
            e.printStackTrace();
            descuentoUnitario = 0D;
        }

        if (descuentoUnitario != 0D && (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("26") || mAddress.getClient_type().equals("27") || mAddress.getClient_type().equals("28") || mAddress.getClient_type().equals("29") || mAddress.getClient_type().equals("35")))) {
            precioUnitarioTotal += descuentoUnitario / litrosInyectados;
            valorNeto = litrosInyectados * precioUnitarioTotal;
            descuentoUnitario = 0D;
        }

        double CargoXInyecto = getCargoPorInyecto(false);
        double total = valorNeto + descuentoUnitario + CargoXInyecto;
        double valorIva = iva * total;
        // The vehicle tax is added after the tax on the net total, e.g. 100000 + 19000 + 8400 =
        // 127400, and is not itself taxed.
        double valorTotal = total + valorIva + impuestoVehicular;

        String montoNetoSinDesctoString = BigDecimal.valueOf(valorNeto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String descuentoString = BigDecimal.valueOf(descuentoUnitario).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String montoNetoString = BigDecimal.valueOf(total).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorIvaString = BigDecimal.valueOf(valorIva).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorTotalString = BigDecimal.valueOf(valorTotal).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String impuestoVehicularString = BigDecimal.valueOf(impuestoVehicular).setScale(0, RoundingMode.HALF_UP).toPlainString();

        textViewTitle1.setText("Total neto sin descuento:");
        textViewTitle2.setText("Descuento:");
        textViewTitle3.setText("Total neto:");
        textViewTitle4.setText("");
        // Rows 5 and 6 are shifted to hold the vehicle tax and the document total, so the layout
        // here differs from the other formulas.
        textViewTitle5.setText("Imp vehicular:");
        textViewTitle6.setText("Total documento:");

        textViewValue1.setText(decimalFormat.format(Double.valueOf(montoNetoSinDesctoString)));
        textViewValue2.setText(decimalFormat.format(Double.valueOf(descuentoString)));
        textViewValue3.setText(decimalFormat.format(Double.valueOf(montoNetoString)));
        textViewValue4.setText(decimalFormat.format(Double.valueOf(valorIvaString)));
        textViewValue5.setText(decimalFormat.format(Double.valueOf(impuestoVehicularString)));
        textViewValue6.setText(decimalFormat.format(Double.valueOf(valorTotalString)));

        String cargoInyectoString = BigDecimal.valueOf(CargoXInyecto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        if (CargoXInyecto != 0) {
            textViewTitle7.setText(mOrden.getBilling_information().getCustom_2());
            textViewValue7.setText(decimalFormat.format(Double.valueOf(cargoInyectoString)));
            cargoInyectoToPrint = Integer.parseInt(cargoInyectoString);
        } else {
            layout_7.setVisibility(View.GONE);
        }


        String precioUnitarioRound = BigDecimal.valueOf(precioUnitarioTotal).setScale(4, RoundingMode.HALF_UP).toPlainString();

        precioUnitarioToPrint = Float.parseFloat(precioUnitarioRound);

        Log.i(TAG, "precioUnitarioRound: " + precioUnitarioRound + " to print: " + String.format(Locale.US, "", precioUnitarioToPrint).replace('.', ','));

        montoNetoSinDescToPrint = Integer.parseInt(montoNetoSinDesctoString);
        montoNetoToPrint = Integer.parseInt(montoNetoString);
        descuentoToPrint = Integer.parseInt(descuentoString);
        ivaToPrint = Integer.parseInt(valorIvaString);
        // Only this formula sets totalImpVheToPrint, which later adds a retained tax of type 52 to
        // the guide and the invoice.
        totalImpVheToPrint = Integer.parseInt(impuestoVehicularString);
        totalToPrint = Integer.parseInt(valorTotalString);

        String litrosInyectadosString = BigDecimal.valueOf(litrosInyectados).setScale(0, RoundingMode.HALF_UP).toPlainString();
        litrosInyectadosToPrint = Float.parseFloat(litrosInyectadosString);
        Log.i(TAG, "LITROS INYECTADOS: " + litrosInyectadosToPrint);


        Log.i(TAG, "formulaAutomocion: " + valorNeto);
        Log.i(TAG, "Descuento: " + descuentoUnitario);
        Log.i(TAG, "Total Neto: " + total);
        Log.i(TAG, "" + valorIva);
        Log.i(TAG, "" + impuestoVehicular);
        Log.i(TAG, "Total Documento: " + valorTotal);
    }

    // Canal de venta 4: precio unitario neto, IVA sobre el neto con descuento
    private void formulaClienteChileCompra() {
        // Same integer quantity read and kilogram conversion as the other integer formulas.
        int litrosInyectados;
        try {
            litrosInyectados = Integer.parseInt(editText_litros.getText().toString());

            if (facturationKG) {
                if (!emergencyCopy) {
                    double litrosKgRaw = (double) litrosInyectados * densidadGas;
                    litrosInyectados = Integer.parseInt(BigDecimal.valueOf(litrosKgRaw).setScale(0, RoundingMode.HALF_UP).toPlainString());
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Debe insertar una cantidad valida.", Toast.LENGTH_SHORT).show();
            return;
        }


        layoutPrices.setVisibility(View.VISIBLE);
        // The order price is used unchanged as the net unit price, with no division by (1 + iva).
        double precioUnitarioTotal = precioUnitario;
        double valorNeto = litrosInyectados * precioUnitarioTotal;
        // The volume-discount tier comes from the net value before the custom discounts, e.g.
        // 400000 gives -0.03.
        double escalaDescuento = determEscalaDescuento(valorNeto);


        //descuento y cargo
        double descuentoUnitario = 0D;
        try {
            if (mOrden.getCustom_9() != null && Double.valueOf(mOrden.getCustom_9()) != 0) {
                descuentoUnitario += ((Double.valueOf(mOrden.getCustom_9()) / 100D) * valorNeto) / 10D;
            }
            if (mOrden.getCustom_10() != null && Double.valueOf(mOrden.getCustom_10()) != 0) {
                descuentoUnitario += (Double.valueOf(mOrden.getCustom_10()) / (1D + iva)) * litrosInyectados;
            }
        } catch (Exception e) {
            e.printStackTrace();
            descuentoUnitario = 0D;
        }

        if (descuentoUnitario != 0D && (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("26") || mAddress.getClient_type().equals("27") || mAddress.getClient_type().equals("28") || mAddress.getClient_type().equals("29") || mAddress.getClient_type().equals("35")))) {
            precioUnitarioTotal += descuentoUnitario / litrosInyectados;
            valorNeto = litrosInyectados * precioUnitarioTotal;
            descuentoUnitario = 0D;
        }

        double CargoXInyecto = getCargoPorInyecto(false);
        // The tier is applied to the net value after any folding above, e.g. 400000 * -0.03 =
        // -12000, and is merged into the discount shown and printed.
        double valorDescuento = valorNeto * escalaDescuento;
        if (valorDescuento != 0D) {
            descuentoUnitario += valorDescuento;
        }
        // Tax is added on the net total after every discount and charge, so a 388000 net total
        // gives 73720 tax and 461720 total.
        double total = valorNeto + descuentoUnitario + CargoXInyecto;
        double valorIva = iva * total;
        double valorTotal = total + valorIva;

        Log.i("TAG", "Litros inyectados:  " + litrosInyectados);
        Log.i("TAG", "Valor neto: " + valorNeto);
        Log.i("TAG", "Escala descuento: " + escalaDescuento);
        Log.i("TAG", "Valor de descuento del inyecto (VD): " + valorDescuento);
        Log.i("TAG", "Valor del inyecto con descuento: " + total);
        Log.i("TAG", "Valor IVA del inyecto con descuento (VID): " + valorIva);
        Log.i("TAG", "Valor neto del inyecto (VNI): " + valorTotal);

        String montoNetoSinDesctoString = BigDecimal.valueOf(valorNeto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String descuentoString = BigDecimal.valueOf(descuentoUnitario).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String montoNetoString = BigDecimal.valueOf(total).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorIvaString = BigDecimal.valueOf(valorIva).setScale(0, RoundingMode.HALF_UP).toPlainString();
        String valorTotalString = BigDecimal.valueOf(valorTotal).setScale(0, RoundingMode.HALF_UP).toPlainString();

        textViewTitle1.setText("Total neto sin descuento:");
        textViewTitle2.setText("Descuento:");
        textViewTitle3.setText("Total neto:");
        textViewTitle4.setText("");
        textViewTitle5.setText("Total documento:");

        textViewValue1.setText(decimalFormat.format(Double.valueOf(montoNetoSinDesctoString)));
        textViewValue2.setText(decimalFormat.format(Double.valueOf(descuentoString)));
        textViewValue3.setText(decimalFormat.format(Double.valueOf(montoNetoString)));
        textViewValue4.setText(decimalFormat.format(Double.valueOf(valorIvaString)));
        textViewValue5.setText(decimalFormat.format(Double.valueOf(valorTotalString)));

        String cargoInyectoString = BigDecimal.valueOf(CargoXInyecto).setScale(0, RoundingMode.HALF_UP).toPlainString();
        if (CargoXInyecto != 0) {
            textViewTitle7.setText(mOrden.getBilling_information().getCustom_2());
            textViewValue7.setText(decimalFormat.format(Double.valueOf(cargoInyectoString)));
            cargoInyectoToPrint = Integer.parseInt(cargoInyectoString);
        } else {
            layout_7.setVisibility(View.GONE);
        }

        textViewTitle6.setVisibility(View.GONE);
        textViewValue6.setVisibility(View.GONE);


        String precioUnitarioRound = BigDecimal.valueOf(precioUnitarioTotal).setScale(4, RoundingMode.HALF_UP).toPlainString();

        precioUnitarioToPrint = Float.parseFloat(precioUnitarioRound);

        Log.i(TAG, "precioUnitarioRound: " + precioUnitarioRound + " to print: " + String.format(Locale.US, "", precioUnitarioToPrint).replace('.', ','));

        montoNetoSinDescToPrint = Integer.parseInt(montoNetoSinDesctoString);
        montoNetoToPrint = Integer.parseInt(montoNetoString);
        descuentoToPrint = Integer.parseInt(descuentoString);
        ivaToPrint = Integer.parseInt(valorIvaString);
        totalToPrint = Integer.parseInt(valorTotalString);

        String litrosInyectadosString = BigDecimal.valueOf(litrosInyectados).setScale(0, RoundingMode.HALF_UP).toPlainString();
        litrosInyectadosToPrint = Float.parseFloat(litrosInyectadosString);
        Log.i(TAG, "LITROS INYECTADOS: " + litrosInyectadosToPrint);
    }

    // Boleta electrónica (39)
    private OperationCL_Boleta genDocBoleta() {
        // Builds the receipt only from the *ToPrint fields, so the formula must have run; this
        // runs on the Gendoc task's worker thread.
        OperationCL_Boleta operationBoleta = new OperationCL_Boleta();


        IdDocCL_Boleta idDocBoleta = new IdDocCL_Boleta();
        // Marks the receipt with the sales-and-services ticket service indicator.
        idDocBoleta.setIndServicio(EServiceIndicator.Convert((EServiceIndicator.SalesServicesTicket.getValue())));
        try {
            // The due date comes back from getFechaVencimiento as text in "dd-MM-yyyy" and is
            // parsed again; if that fails, no due date is set on the receipt.
            idDocBoleta.setFchVenc(new SimpleDateFormat("dd-MM-yyyy").parse(getFechaVencimiento(mOrden.getBilling_information().getDue_date(), mOrden.getBilling_information().getPayment_term())));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        TotalsCL_Boleta totals = new TotalsCL_Boleta();
        totals.setMntNeto(montoNetoToPrint);
        totals.setIVA(ivaToPrint);
        totals.setMntTotal(totalToPrint);


        DetailCL_Boleta detail = new DetailCL_Boleta();
        detail.addCdgItem("", "");
        detail.setNroLinDet(1);
        detail.setNmbItem(mOrden.getBilling_information().getDescription());
        detail.setDscItem(mOrden.getBilling_information().getDescription());
        detail.setQtyItem(litrosInyectadosToPrint);
        detail.setUnmdItem(unidadMedidaItem);
        // When there is a discount, the line price includes it per unit so that quantity times
        // price matches the discounted net, e.g. 1000 + (-5000 / 100) = 950. The int discount
        // divided by the float quantity is float division.
        float prcItem = descuentoToPrint!=0 ? precioUnitarioToPrint + (descuentoToPrint / litrosInyectadosToPrint) : precioUnitarioToPrint;
        prcItem = Float.parseFloat(BigDecimal.valueOf(prcItem).setScale(4, RoundingMode.HALF_UP).toPlainString());
        detail.setPrcItem(prcItem);
        // The line amount is quantity times line price rounded half-up, e.g. 100 * 950 = 95000.
        detail.setMontoItem(Integer.parseInt(BigDecimal.valueOf(litrosInyectadosToPrint * prcItem).setScale(0, RoundingMode.HALF_UP).toPlainString()));
        operationBoleta.addDetalle(detail);


        if (cargoInyectoToPrint != 0) {
            DetailCL_Boleta detail2 = new DetailCL_Boleta();
            detail2.setNroLinDet(2);
            detail2.addCdgItem("", "102");
            detail2.setNmbItem(mOrden.getBilling_information().getCustom_2());
            detail2.setDscItem(mOrden.getBilling_information().getCustom_2());
            detail2.setQtyItem(1);
            detail2.setPrcItem((float) getCargoPorInyecto(true));
            detail2.setMontoItem(Integer.parseInt(BigDecimal.valueOf(1 * getCargoPorInyecto(true)).setScale(0, RoundingMode.HALF_UP).toPlainString()));
            detail2.setUnmdItem("");
            operationBoleta.addDetalle(detail2);
        }

        // Receiver data comes from the order's billing information.
        ReceiverCL_Boleta receiver = operationBoleta.getReceiver();
        receiver.setRznSocRecep(mOrden.getBilling_information().getBusiness_name());
        receiver.setRUTRecep(mOrden.getBilling_information().getTax_id());
        receiver.setDirRecep(mOrden.getBilling_information().getAddress());
        receiver.setCmnaRecep(mOrden.getBilling_information().getCity());
        receiver.setCiudadRecep(mOrden.getBilling_information().getState());

        Impresion impresion = new Impresion();
        impresion.setPersonalizado_01("Anja");
        impresion.setPersonalizado_22(13);
        ImpresionDetalle[] listaImpresionDetalles = new ImpresionDetalle[1];
        listaImpresionDetalles[0] = new ImpresionDetalle();
        listaImpresionDetalles[0].setPersonNroLinDet(1);
        listaImpresionDetalles[0].setDetPersonAFN_01("");


        operationBoleta.setIdDoc(idDocBoleta);
        operationBoleta.setTotals(totals);
        // The sender is a fresh SenderCL with no fields set here.
        operationBoleta.setSender(new SenderCL());
        operationBoleta.setReceiver(receiver);
        operationBoleta.setPersonalizados(createPersonalizados());
        operationBoleta.setImpresion(impresion);
        operationBoleta.setImpresionDetalles(listaImpresionDetalles);


        return operationBoleta;
    }

    /**
     * Guía de Despacho (52)
     */
    private OperationCL_DOC genDocGuia() {
        // Builds the dispatch guide from the *ToPrint fields on the Gendoc task's worker thread.
        OperationCL_DOC operationDoc = new OperationCL_DOC();

        //indicador de traslado
        if (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40")) || precioUnitarioToPrint == 0) {
            // Transfer indicator 6 is used for client types 30 and 40, and for any zero printed
            // price whatever the client type; every other case uses 1.
            operationDoc.getIdDoc().setIndTraslado(6);
        } else {
            operationDoc.getIdDoc().setIndTraslado(1);
        }
        //fecha de vencimiento
        Date fecha = new Date();
        try {
            fecha = new SimpleDateFormat("dd-MM-yyyy").parse(getFechaVencimiento(mOrden.getBilling_information().getDue_date(), mOrden.getBilling_information().getPayment_term()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        operationDoc.getIdDoc().setFchVenc(fecha);

        //forma de pago
        if (selectedPaymentMethod != null && selectedPaymentMethod.equals("")) {
            operationDoc.getIdDoc().setFmaPago(EPaymentMethod.Cash);
        } else {
            operationDoc.getIdDoc().setFmaPago(EPaymentMethod.Credit);
        }

        TotalsCL_DOC totals = new TotalsCL_DOC();
        // The rate is sent as a percentage only when there is tax, e.g. 0.19 becomes 19.
        if (ivaToPrint != 0)
            totals.setTasaIVA((float) iva * 100);
        // A zero-priced guide carries only the total. With a price, a zero rate reports the net
        // amount as exempt and any other rate reports it as net with its tax.
        if (precioUnitario != 0) {
            if (iva == 0)
                totals.setMntExe(montoNetoToPrint);
            else
                totals.setMntNeto(montoNetoToPrint);
            if (iva != 0)
                totals.setIVA(ivaToPrint);
        }
        totals.setMntTotal(totalToPrint);

        // The retained tax repeats the automotive formula's rate rule, using 0.14 when number_3 is
        // zero.
        if (totalImpVheToPrint != 0) {
            double impto = mOrden.getNumber_3();
            Log.i(TAG, "" + impto);

            impto = impto == 0D ? 0.14D : impto;

            ImptoReten imptoReten = new ImptoReten();
            imptoReten.setTipoImp("52");
            imptoReten.setTasaImp((float) impto);
            imptoReten.setMontoImp(totalImpVheToPrint);
            totals.addImptoReten(imptoReten);
        }
        //detalles

        DetailCL_DOC detail = new DetailCL_DOC();
        // One server-time date serves as elaboration date, reference date and the personalisation
        // date.
        Date since = new Date(TimeUtils.getServerTime(this, true));
        // With no tax the item is flagged exempt, matching the exempt amount in the totals.
        if (iva == 0) {
            detail.setIndExe(1);
        }
        detail.setFchElabor(since);
        detail.setFchVencim(fecha);
        detail.setNroLinDet(1);
        detail.addCdgItem("", "");
        detail.setNmbItem(mOrden.getBilling_information().getDescription());
        detail.setDscItem(mOrden.getBilling_information().getDescription());
        detail.setQtyItem(litrosInyectadosToPrint);
        float prcItem = descuentoToPrint!=0 ? precioUnitarioToPrint + (descuentoToPrint / litrosInyectadosToPrint) : precioUnitarioToPrint;
        prcItem = Float.parseFloat(BigDecimal.valueOf(prcItem).setScale(4, RoundingMode.HALF_UP).toPlainString());
        // A zero line price is left out of the detail, while the line amount is still set, to 0.
        if (prcItem != 0)
            detail.setPrcItem(prcItem);
        if (totalImpVheToPrint != 0) {
            detail.addCodImpAdic("52");
        }
        detail.setMontoItem(Integer.parseInt(BigDecimal.valueOf(litrosInyectadosToPrint * prcItem).setScale(0, RoundingMode.HALF_UP).toPlainString()));

        detail.setUnmdItem(unidadMedidaItem);
        operationDoc.addDetalle(detail);


        if (cargoInyectoToPrint != 0) {
            DetailCL_DOC detail2 = new DetailCL_DOC();
            detail2.setNroLinDet(2);
            detail2.setFchElabor(since);
            detail2.setFchVencim(fecha);
            detail2.addCdgItem("", "102");
            detail2.setNmbItem(mOrden.getBilling_information().getCustom_2());
            detail2.setDscItem(mOrden.getBilling_information().getCustom_2());
            detail2.setQtyItem((1));
            detail2.setPrcItem((float) getCargoPorInyecto(false));
            detail2.setMontoItem(Integer.parseInt(BigDecimal.valueOf(1 * getCargoPorInyecto(false)).setScale(0, RoundingMode.HALF_UP).toPlainString()));
            detail2.setUnmdItem("");
            operationDoc.addDetalle(detail2);

        }

        //referencia
        if (mOrden.getBilling_information().getPurchase_order() != null && !mOrden.getBilling_information().getPurchase_order().equals("0")) {
            ReferenciaCL_DOC referenciaCL_DOC = new ReferenciaCL_DOC();
            referenciaCL_DOC.setNroLinRef(1);
            referenciaCL_DOC.setTpoDocRef("801");
            referenciaCL_DOC.setFolioRef(mOrden.getBilling_information().getPurchase_order());
            referenciaCL_DOC.setFchRef(since);
            operationDoc.addReferencia(referenciaCL_DOC);
        }

        // impresion

        Impresion impresion = new Impresion();
        impresion.setPersonalizado_01("Anja");
        impresion.setPersonalizado_22(13);
        ImpresionDetalle[] listaImpresionDetalles = new ImpresionDetalle[1];
        listaImpresionDetalles[0] = new ImpresionDetalle();
        listaImpresionDetalles[0].setPersonNroLinDet(1);
        listaImpresionDetalles[0].setDetPersonAFN_01("");

        //destintario
        ReceiverCL_DOC receiver = operationDoc.getReceiver();
        receiver.setRznSocRecep((mOrden.getBilling_information().getBusiness_name()));
        receiver.setGiroRecep((mOrden.getBilling_information().getBusiness_activity()));
        receiver.setRUTRecep(mOrden.getBilling_information().getTax_id());
        receiver.setDirRecep(mOrden.getBilling_information().getAddress());
        receiver.setCmnaRecep(mOrden.getBilling_information().getCity());
        receiver.setCiudadRecep(mOrden.getBilling_information().getState());

        //agregar todo al documento
        operationDoc.setTotals(totals);
        operationDoc.setReceiver(receiver);
        operationDoc.setPersonalizados(createPersonalizados());
        operationDoc.setImpresion(impresion);
        operationDoc.setImpresionDetalles(listaImpresionDetalles);


        return operationDoc;
    }

    /**
     * Extra named fields sent with every document: customer code, assistant, amount in words,
     * order type, delivery address, truck plate, driver, depot name, alternate order code, email
     * and a transfer description. Reads totalToPrint, so it must run after a formula.
     */
    private Map<String, Object> createPersonalizados() {

        // The Prueba4 value is the server time converted to a java.sql.Date.
        Long time = TimeUtils.getServerTime(this, true);

        Date since = new Date(time);
        Map<String, Object> pers = new HashMap<>();
        pers.put("Prueba1", "Pers Valor 1"); // String
        pers.put("Prueba2", "Pers Valor 2"); // String
        pers.put("Prueba3", 50);             // Numero
        pers.put("Prueba4", new java.sql.Date(since.getTime()));
        pers.put("Servicio", "Mobile Kit");
        pers.put("CodCliente", mAddress.getCode());
        pers.put("Ayudante", mAssistantName);
        NumberToWords numberToWords = new NumberToWords(totalToPrint);
        // The amount in words comes from NumberToWords, with a fixed text when the total is zero.
        pers.put("MONTO", totalToPrint == 0 ? "SON: cero pesos." :
                "" + numberToWords.convertirLetras(totalToPrint) + " pesos.");

        pers.put("Unidad", facturationKG ? "" : "");
        pers.put("FEPC", "0");
        pers.put("Mensajes", "");
        // A missing purchase order, or one equal to "0", is sent as an empty string.
        pers.put("OrdenCompra", mOrden.getBilling_information().getPurchase_order() != null &&
                !mOrden.getBilling_information().getPurchase_order().equals("0") ? mOrden.getBilling_information().getPurchase_order() : "");
//tipo pedido
        pers.put("TipoPedido", mOrden.getCustom_3());
//direccion entrega
        pers.put("DirEntrega", mAddress.getAddress_1());
        // mVehicle comes from the "vehicle" extra and must be non-null here and when printing.
        pers.put("Camion", mVehicle.getLicensePlate());
        pers.put("IdRecep", "");

        // The depot name is the first route address with any "[...] " prefix removed.
        pers.put("sucursal", getFixedDepositName(mAddresses.get(0).getAddress_1()));
        pers.put("", mOrden.getAlt_code());

        pers.put("Chofer", mVehicle.getFullName());
        // A null or empty billing email is sent as an empty string rather than left out.
        if (mOrden.getBilling_information() != null &&
                mOrden.getBilling_information().getEmail() != null &&
                !mOrden.getBilling_information().getEmail().isEmpty()) {
            pers.put("Email", mOrden.getBilling_information().getEmail());
        } else pers.put("Email", "");
        pers.put("DeviceID", "");


        // For the compared payment option a transfer description is added, switching to the
        // no-sale wording for client types 30 or 40 or a zero printed price, the same rule as the
        // guide's transfer indicator.
        if (mOrden.getBilling_information().getPayment_option().equals("")) {
            String detalle = "operación constituyente venta";
            if ((mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40"))) || precioUnitarioToPrint == 0) {
                detalle = "operación no constituyente venta";
            }
            pers.put("", detalle);
        }

        return pers;
    }

    /**
     * Factura electrónica (33)
     */
    private OperationCL_DOC genDocFactura() {

        // Builds the invoice from the *ToPrint fields on the Gendoc task's worker thread.
        OperationCL_DOC operationCL_doc = new OperationCL_DOC();
        Date fecha = new Date();
        // Any exception, not only a parse failure, leaves the due date at the current device time.
        try {
            fecha = new SimpleDateFormat("dd-MM-yyyy").parse(getFechaVencimiento(mOrden.getBilling_information().getDue_date(), mOrden.getBilling_information().getPayment_term()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same cash-or-credit rule as the guide: only the compared value gives cash, and null
        // gives credit.
        if (selectedPaymentMethod != null && selectedPaymentMethod.equals("")) {
            operationCL_doc.getIdDoc().setFmaPago(EPaymentMethod.Cash);
        } else {
            operationCL_doc.getIdDoc().setFmaPago(EPaymentMethod.Credit);
        }

        operationCL_doc.getIdDoc().setFchVenc(fecha);
        // The seller code is fixed to "12345".
        operationCL_doc.getSender().setCdgVendedor("12345");


        //destintario
        ReceiverCL_DOC receiver = operationCL_doc.getReceiver();
        receiver.setRznSocRecep(mOrden.getBilling_information().getBusiness_name());
        receiver.setGiroRecep(mOrden.getBilling_information().getBusiness_activity());
        receiver.setRUTRecep(mOrden.getBilling_information().getTax_id());
        receiver.setDirRecep(mOrden.getBilling_information().getAddress());
        receiver.setCmnaRecep(mOrden.getBilling_information().getCity());
        receiver.setCiudadRecep(mOrden.getBilling_information().getState());

        DetailCL_DOC details = new DetailCL_DOC();

        details.setNroLinDet(1);
        Date since = new Date(TimeUtils.getServerTime(this, true));
        details.setFchElabor(since);
        details.setFchVencim(fecha);
        // The main line uses item code 101 and the charge line uses 102.
        details.addCdgItem("", "101");
        details.setNmbItem(mOrden.getBilling_information().getDescription());
        details.setDscItem(mOrden.getBilling_information().getDescription());
        details.setQtyItem(litrosInyectadosToPrint);
        // Same discount-per-unit price rule as the receipt and the guide.
        float prcItem =descuentoToPrint!=0 ? precioUnitarioToPrint + (descuentoToPrint / litrosInyectadosToPrint): precioUnitarioToPrint;
        prcItem = Float.parseFloat(BigDecimal.valueOf(prcItem).setScale(4, RoundingMode.HALF_UP).toPlainString());
        details.setPrcItem(prcItem);
        if (totalImpVheToPrint != 0) {
            details.addCodImpAdic("52");
        }
        details.setMontoItem(Integer.parseInt(BigDecimal.valueOf(litrosInyectadosToPrint * prcItem).setScale(0, RoundingMode.HALF_UP).toPlainString()));

        details.setUnmdItem(unidadMedidaItem);

        operationCL_doc.addDetalle(details);
        if (cargoInyectoToPrint != 0) {
            DetailCL_DOC details2 = new DetailCL_DOC();
            details2.setNroLinDet(2);
            details2.setFchElabor(since);
            details2.setFchVencim(fecha);
            details2.addCdgItem("", "102");
            details2.setNmbItem(mOrden.getBilling_information().getCustom_2());
            details2.setDscItem(mOrden.getBilling_information().getCustom_2());
            details2.setQtyItem(1);
            details2.setPrcItem((float) getCargoPorInyecto(false));
            details2.setMontoItem(Integer.parseInt(BigDecimal.valueOf(1 * getCargoPorInyecto(false)).setScale(0, RoundingMode.HALF_UP).toPlainString()));
            details2.setUnmdItem("");
            operationCL_doc.addDetalle(details2);
        }


        if (mOrden.getBilling_information().getPurchase_order() != null && !mOrden.getBilling_information().getPurchase_order().equals("0")) {
            ReferenciaCL_DOC referenciaCL_DOC = new ReferenciaCL_DOC();
            referenciaCL_DOC.setNroLinRef(1);
            referenciaCL_DOC.setTpoDocRef("801");
            referenciaCL_DOC.setFolioRef(mOrden.getBilling_information().getPurchase_order());
            referenciaCL_DOC.setFchRef(since);
            operationCL_doc.addReferencia(referenciaCL_DOC);
        }

        operationCL_doc.setPersonalizados(createPersonalizados());
        operationCL_doc.setImpresion(createImpresion());
        // Unlike the guide, the invoice always sends the rate, tax and net amount, with no exempt
        // branch.
        operationCL_doc.getTotals().setTasaIVA((float) iva * 100);
        operationCL_doc.getTotals().setIVA(ivaToPrint);
        operationCL_doc.getTotals().setMntNeto(montoNetoToPrint);
        operationCL_doc.getTotals().setMntTotal(totalToPrint);
        // Retained vehicle tax, same 0.14 fallback as the automotive formula.
        if (totalImpVheToPrint != 0) {
            double impto = mOrden.getNumber_3();
            Log.i(TAG, "" + impto);

            impto = impto == 0D ? 0.14D : impto;
            //imp adicional
            ImptoReten imptoReten = new ImptoReten();
            imptoReten.setTipoImp("52");
            imptoReten.setTasaImp((float) impto);
            imptoReten.setMontoImp(totalImpVheToPrint);

            operationCL_doc.getTotals().addImptoReten(imptoReten);
        }

        return operationCL_doc;
    }


    /**
     * Print settings shared by the invoice; personalisation 21 is explicitly set to null.
     */
    private Impresion createImpresion() {
        Impresion impresion = new Impresion();
        impresion.setPersonalizado_01("Anja");
        impresion.setPersonalizado_21(null);

        impresion.setPersonalizado_22(13);
        return impresion;
    }

    private ImpresionDetalle[] createImpresionDetalles() {
        ImpresionDetalle[] listaImpresionDetalles = new ImpresionDetalle[1];
        listaImpresionDetalles[0] = new ImpresionDetalle();
        listaImpresionDetalles[0].setPersonNroLinDet(1);  //numero de linea documentos.detalles
        listaImpresionDetalles[0].setDetPersonAFN_01("");
        return listaImpresionDetalles;
    }


    /**
     * CancelTask does the agent call off the UI thread.
     */
    private void callCancel() {
        CancelTask task = new CancelTask();
        task.execute();
    }

    /**
     * The payment option selects the task; branches are tested in order and the first match wins,
     * sending type 33, 39 or 52. When none matches, nothing is started and no message is shown.
     */
    private void createDoc() {
        String paymentOption = mOrden.getBilling_information().getPayment_option();
        if (paymentOption.equals("")) {
            GendocFacturaTask facturaTask = new GendocFacturaTask();
            facturaTask.execute();
        } else if (paymentOption.equals("")) {
            GendocBoletaTask boletaTask = new GendocBoletaTask();
            boletaTask.execute();
        } else if (paymentOption.equals("")) {
            GendocGuiaTask guiaTask = new GendocGuiaTask();
            guiaTask.execute();
        }
    }

    /**
     * Uses the same comparison order as createDoc, so the title matches the document type that
     * would be created; an empty title means no branch matched.
     */
    private String getNameDoc() {
        String paymentOption = mOrden.getBilling_information().getPayment_option();
        if (paymentOption.equals("")) {
            return "Factura electrónica";
        } else if (paymentOption.equals("")) {
            return "Boleta electrónica";
        } else if (paymentOption.equals("")) {
            return "Guia de despacho electrónica";
        }
        return "";
    }


    /**
     * true locks the quantity, calculation and payment inputs and enables print and cancel. false
     * does the reverse and zeroes the price, net, tax and total fields, while the quantity,
     * discount, charge and vehicle-tax fields keep their values.
     */
    private void showCreatedStatus(boolean created) {
        if (created) {
            buttonCreate.setEnabled(false);
            buttonPrint.setEnabled(true);
            buttonCancel.setEnabled(true);
            buttonPrint.setBackgroundResource(R.drawable.roundcorner_blue);
            buttonCancel.setBackgroundResource(R.drawable.roundcorner_red);
            buttonCreate.setBackgroundResource(R.drawable.roundcorner_white);
            spinnerPaymentMethod.setEnabled(false);
            button_calcular.setEnabled(false);
            editText_litros.setEnabled(false);

        } else {
            buttonPrint.setEnabled(false);
            buttonCancel.setEnabled(false);
            buttonCreate.setEnabled(true);
            buttonPrint.setBackgroundResource(R.drawable.roundcorner_white);
            buttonCancel.setBackgroundResource(R.drawable.roundcorner_white);
            buttonCreate.setBackgroundResource(R.drawable.roundcorner_blue);
            precioUnitarioToPrint = 0;
            montoNetoToPrint = 0;
            ivaToPrint = 0;
            totalToPrint = 0;
            spinnerPaymentMethod.setEnabled(true);
            button_calcular.setEnabled(true);
            editText_litros.setEnabled(true);

        }
    }

    @Override
    public void onClick(View view) {

        // Dispatches on the clicked view's id; the matching listeners are registered in bindView.
        int i = view.getId();
        if (i == R.id.buttonCancel) {
            callCancel();

        } else if (i == R.id.buttonCreate) {

            // A document can only be created once a signature is recorded for the address.
            if (!mAddress.getHasSignature()) {
                Toast.makeText(this, "Debe registrar una firma.", Toast.LENGTH_SHORT).show();
                return;
            }

            // Creation needs either computed nonzero price, net and total, or a calculated
            // zero-priced order with the compared payment option, or client type 30, 40, or 35
            // with zero net.
            if ((precioUnitarioToPrint != 0 && montoNetoToPrint != 0 && totalToPrint != 0) || (mOrden.getBilling_information().getPayment_option().equals("") && precioUnitario == 0 && isCalculated) || (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40") || (montoNetoToPrint == 0 && mAddress.getClient_type().equals("35"))))) {
                // A payment method is required unless the spinner was hidden for a no-charge case:
                // the compared option with zero price after a calculation, client types 30 or 40,
                // or type 35 with zero price.
                if (selectedPaymentMethod == null && (!mOrden.getBilling_information().getPayment_option().equals("") || precioUnitario != 0 || !isCalculated) && !(mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40") || (precioUnitarioToPrint == 0 && mAddress.getClient_type().equals("35"))))) {
                    Toast.makeText(this, "Seleccione un metodo de pago.", Toast.LENGTH_SHORT).show();
                } else {
                    createDoc();
                }
            } else {
                Toast.makeText(this, "Debe calcular un precio antes de crear un documento.", Toast.LENGTH_SHORT).show();
            }

        } else if (i == R.id.buttonPrint) {
            // Print clicks within one second of the last accepted one are dropped, so one tap
            // cannot start two consolidations.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            clickButtonPrint();

        } else if (i == R.id.button_calcular) {
            double litrosInyectados;

            try {
                // The quantity is validated as a number and nonzero here, before any formula runs.
                litrosInyectados = Double.valueOf(editText_litros.getText().toString());
            } catch (Exception e) {
                Toast.makeText(this, "Debe insertar una cantidad valida.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (litrosInyectados == 0D) {
                Toast.makeText(this, "Debe insertar un numero diferente de cero.", Toast.LENGTH_SHORT).show();
                return;
            }
            calcularFormula();
            // Set even when the formula shows its own invalid-quantity toast and returns early.
            isCalculated = true;
            //pedir firma
            layout_signature.setVisibility(View.VISIBLE);

        } else if (i == R.id.layout_signature) {
                // The address is placed in the session cache for the signature screen; onResume
                // reads it back.
                SessionCache.getCache(this).setActiveAddress(mAddress);
                startActivity(DrawingActivity.getIntent(this));

        }
    }

    /**
     * Printing saves the PDF417 image, so write-storage permission is needed first. The request
     * uses code 1, and onRequestPermissionsResult clicks print again once it is granted.
     */
    private void clickButtonPrint() {
        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{WRITE_EXTERNAL_STORAGE},
                    1);
            return;
        }

        if (emergencyCopy) {
            // A reprint uses the stored image; otherwise the created document is first
            // consolidated with the agent.
            callPrintEmergencyCopy();
        } else {
            ConsolidateTask task = new ConsolidateTask();
            task.execute();
        }
    }

    /**
     * Reprints from the newest stored PDF417 image and the order's folio, passing a null encoded
     * code because the bitmap replaces it. Without a printer connection the dialog lets the user
     * close the screen, which in this mode returns no result.
     */
    private void callPrintEmergencyCopy() {
        if (printerService != null) {
            Bitmap bitmap = getLocalPdf417();
            if (bitmap != null) {
                printDocument(null, folio, false, bitmap);
            } else {
                Toast.makeText(this, "Error, imposible imprimir.", Toast.LENGTH_SHORT).show();
            }
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PrinterActivity.this);
            alertDialog.setTitle("Advertencia");
            final String text = "La conexión con la impresora ha fallado, ¿Desea continuar sin imprimir?.";
            alertDialog.setMessage(text + "\nFolio: " + folio);
            alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.cancel), null);
            alertDialog.create().show();
        }
    }

    /**
     * Prints one full copy. The issuer copy (isCopyClient false) ends by printing the client copy,
     * either through printBoletaClient or by calling itself again with isCopyClient true, and the
     * client copy calls finishSetResult. Any exception shows a toast and leaves the screen open.
     */
    private void printDocument(String pdf417, long folio, boolean isCopyClient, Bitmap bitmapPdf417) {
        try {
            // Gives the method a non-null value when none was chosen or the client is a no-charge
            // type, so the equals calls further down have a non-null receiver.
            if (selectedPaymentMethod == null || (mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40") || (precioUnitarioToPrint == 0 && mAddress.getClient_type().equals("35"))))) {
                selectedPaymentMethod = "";
            }

            //  ESC/POS instruction set
            printerService.setAlignment(1, null);

            // Equal target and source densities stop BitmapFactory from scaling the logo resource.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;

            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.lipigas_sustancia, options);
            printerService.printBitmap(bmp1, null);

            sunmiSetBold(true);
            printerService.lineWrap(1, null);
            printerService.setFontSize(20, null);
            printerService.printTextWithFont("", "", 20, null);
            printerService.printText(getNameDoc() + "\n", null);
            // The folio is printed in a larger font, size 24, than the rest of the header.
            printerService.printTextWithFont("" + folio + "\n", "", 24, null);
            printerService.printTextWithFont("Copia " + (isCopyClient ? "Cliente" : "Ejemplo") + "\n", "", 20, null);
            printerService.lineWrap(2, null);
            printerService.printText("DISTRIBUIDORA EJEMPLO S.A.\n", null);
            printerService.printText("", null);
            printerService.printText("OFICINA 1, CALLE EJEMPLO, CIUDAD.\n", null);
            printerService.lineWrap(1, null);

            sunmiSetBold(false);
            // The client copy shows the depot name without its "[...] " prefix, while the issuer
            // copy prints the raw address.
            if (isCopyClient)
                printerService.printText(getFixedDepositName(mAddresses.get(0).getAddress_1()) + "\n", null);
            else
                printerService.printText(mAddresses.get(0).getAddress_1() + "\n", null);


            printerService.lineWrap(1, null);
            printerService.setAlignment(0, null);
            Date since = new Date(TimeUtils.getServerTime(this, true));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            printerService.printText("FECHA: " + dateFormat.format(since) + "\n", null);
            // The client copy prints the customer code on the tax-id line; the issuer copy gives
            // it a line of its own below the requester line.
            if (isCopyClient) {
                printerService.printText("" + mOrden.getBilling_information().getTax_id() + "" + mAddress.getCode() + " \n", null);
            } else
                printerService.printText("" + mOrden.getBilling_information().getTax_id() + "\n", null);
            if (!isCopyClient)
                printerService.printText("SOLICITANTE: " + (mAddress.getClient_code() != null ? mAddress.getClient_code() : "") + " \n", null);
            if (!isCopyClient)
                printerService.printText("" + mAddress.getCode() + " \n", null);
            printerService.printText("" + mOrden.getBilling_information().getBusiness_name() + "\n", null);
            printerService.printText("" + mOrden.getBilling_information().getAddress() + "\n", null);
            printerService.printText("COMUNA: " + mOrden.getBilling_information().getCity() + " CIUDAD: " + mOrden.getBilling_information().getState() + "\n", null);
            printerService.printText("GIRO: " + mOrden.getBilling_information().getBusiness_activity() + "\n", null);
            if (isCopyClient) {
                // Depending on the payment method, the due date is either the computed due date or
                // today's server date.
                printerService.printText("FECHA VENCIMIENTO: " + (selectedPaymentMethod.equals("") ? getFechaVencimiento(mOrden.getBilling_information().getDue_date(), mOrden.getBilling_information().getPayment_term()) : dateFormat.format(since)) + "\n", null);
            } else
                printerService.printText("FECHA VENCIMIENTO: " + (selectedPaymentMethod.equals("") ? getFechaVencimiento(mOrden.getBilling_information().getDue_date(), mOrden.getBilling_information().getPayment_term()) : dateFormat.format(since)) + "" + mOrden.getCustom_3() + "\n", null);
            // Client types 30 and 40 skip the payment lines; the client copy of a credit order
            // with the compared method also skips the custom_2 line.
            if (mAddress.getClient_type() == null || (!mAddress.getClient_type().equals("30") && !mAddress.getClient_type().equals("40")))
                if (!isCopyClient) {
                    printerService.printText("" + mOrden.getCustom_2() + "\n", null);
                    printerService.printText("FORMA DE PAGO: " + (selectedPaymentMethod.equals("") ? "CREDITO" : "EFECTIVO") + "\n", null);
                } else {
                    if (Orden.getIsCreditOrder(mOrden.getCustom_2()) && selectedPaymentMethod.equals("")) {
                        printerService.printText("", null);
                    } else
                        printerService.printText("" + mOrden.getCustom_2() + "\n", null);
                }

            String direccionEntrega = mAddress.getAddress_1();
            // The delivery place gets the area level 3 name appended when there is one.
            if (mAddress.getmAreaLevel3() != null && !mAddress.getmAreaLevel3().equals("")) {
                direccionEntrega += ", " + mAddress.getmAreaLevel3();
            }

            printerService.printText("LUGAR DE ENTREGA: " + direccionEntrega + "\n", null);
            // The client copy shows the order code and the issuer copy its alternate code.
            printerService.printText("NO. PEDIDO:" + (isCopyClient ? mOrden.getCode() : mOrden.getAlt_code()) + "\n", null);

            if (mOrden.getBilling_information().getPurchase_order() != null && !mOrden.getBilling_information().getPurchase_order().equals("0"))
                printerService.printText("ORDEN DE COMPRA: " + mOrden.getBilling_information().getPurchase_order() + "\n", null);
            // The transfer line uses the same no-sale rule as the guide's transfer indicator.
            if (mOrden.getBilling_information().getPayment_option().equals("")) {
                String detalle = "TIPO TRASLADO: operación constituyente venta\n";
                if ((mAddress.getClient_type() != null && (mAddress.getClient_type().equals("30") || mAddress.getClient_type().equals("40"))) || precioUnitarioToPrint == 0) {
                    detalle = "TIPO TRASLADO: operación no constituyente venta\n";
                }
                printerService.printText(detalle, null);
            }
            printerService.printText("", null);


            sunmiSetBold(true);
            printerService.setFontSize(18, null);
            printerService.printColumnsString(new String[]{"CANT.", "DETALLE", "", "MONTO"}, new int[]{},
                    new int[]{}, null);
            sunmiSetBold(false);
            printerService.printText("", null);
            String unidad = facturationKG ? "" : "";
            printerService.printColumnsString(new String[]{String.format(Locale.US, "", litrosInyectadosToPrint).replace('.', ',') + " " + unidad,
                    mOrden.getBilling_information().getDescription(), String.format(Locale.US, "", precioUnitarioToPrint).replace('.', ','), "$ " + String.format(Locale.US, "", montoNetoSinDescToPrint).replace(',', '.')}, new int[]{},
                    new int[]{}, null);
            printerService.setFontSize(20, null);
            printerService.lineWrap(1, null);
            if (descuentoToPrint != 0) {

                // A positive amount is labelled as a charge; a negative one shows a percentage
                // only when custom_9 alone is set, e.g. 50 prints "DESCUENTO (5.0 %)".
                // Double.valueOf throws here on non-numeric text, which the outer catch turns into
                // a toast.
                String tipoDescuento = descuentoToPrint > 0 ? "CARGO" : mOrden.getCustom_9() != null && Double.valueOf(mOrden.getCustom_9()) != 0 && (mOrden.getCustom_10() == null || Double.valueOf(mOrden.getCustom_10()) == 0) ? ("DESCUENTO (" + (Double.valueOf(mOrden.getCustom_9())) / 10D + " %)") : "DESCUENTO";
                printerService.printText(tipoDescuento + ": $ " + String.format(Locale.US, "", descuentoToPrint).replace(',', '.') + "\n", null);
            }
            // The charge label is the billing custom_2 in upper case, or "RECARGO" when it is
            // null.
            if (cargoInyectoToPrint != 0) {
                String valor = mOrden.getBilling_information().getCustom_2() == null ? "RECARGO" : mOrden.getBilling_information().getCustom_2().toUpperCase();
                printerService.printText(valor + ": $ " + String.format(Locale.US, "", cargoInyectoToPrint).replace(',', '.') + "\n", null);
            }
            printerService.printText("MONTO NETO: $ " + String.format(Locale.US, "", montoNetoToPrint).replace(',', '.') + "\n", null);
            printerService.printText("" + String.format(Locale.US, "", ivaToPrint).replace(',', '.') + "\n", null);
            printerService.lineWrap(1, null);
            if (totalImpVheToPrint != 0) {
                printerService.printText("IMP.ADIC.GAS LICUADO: $ " + String.format(Locale.US, "", totalImpVheToPrint).replace(',', '.') + "\n", null);
            }
            printerService.setFontSize(22, null);
            printerService.printText("TOTAL: $ " + String.format(Locale.US, "", totalToPrint).replace(',', '.') + "\n\n", null);
            printerService.setFontSize(20, null);

            // Same amount-in-words rule as createPersonalizados, so the printout and the document
            // text agree.
            NumberToWords numberToWords = new NumberToWords(totalToPrint);


            if (totalToPrint == 0) {
                printerService.printText("SON: cero pesos." + "\n\n", null);
            } else {
                printerService.printText("" + numberToWords.convertirLetras(totalToPrint) + " pesos." + "\n\n", null);
            }
            sunmiSetBold(true);
            String nombre = null;
            String rut = null;
            // Scans the address custom fields for the name and tax-id values; when several fields
            // match, the last one wins, and a missing value prints a blank line to fill in by
            // hand.
            for (CustomField customField : mAddress.getCustomFields()) {
                if (customField.getTitle().toLowerCase().equals("nombre")) {
                    nombre = customField.getValue();
                }
                if (customField.getTitle().toLowerCase().contains("")) {
                    rut = customField.getValue();
                }
            }
            printerService.printText("NOMBRE: " + (nombre == null ? "_______________________" : nombre) + "\n\n\n", null);
            printerService.printText("" + (rut == null ? "_______________________" : rut) + "\n\n\n", null);
            // The newest signature image is printed at 160 by 160 pixels, or a blank signature
            // line when none is stored.
            Bitmap bitmap = getSignature();
            if (bitmap != null) {
                printerService.printText("FIRMA:\n", null);
                printerService.printBitmap(bitmap, null);
                printerService.lineWrap(1, null);
            } else
                printerService.printText("FIRMA:________________________\n\n\n", null);
            sunmiSetBold(false);

            printerService.printText("Chofer: " + mVehicle.getFullName() + "\n", null);
            printerService.printText("Camion: " + mVehicle.getLicensePlate() + "\n", null);
            if (mOrden.getBilling_information().getPayment_option().equals("") || mOrden.getBilling_information().getPayment_option().equals(""))
                printerService.printText("El acuse de recibo que se declara en este acto, de acuerdo a lo dispuesto en las letras  b) del Art. 4º, y la letra c) Art. 5º de la ley 19.983, acredita que la entrega de mercaderí(s) o servicio(s) prestado(s) ha(n) sido recibido(s).\n", null);
            // The product table is left off only the client copy of a client type 25 address.
            if (!isCopyClient || mAddress.getClient_type() == null || !mAddress.getClient_type().equals("25")) {
                ArrayList<Product> productos = mOrden.getProductos();
                printerService.printText("", null);
                sunmiSetBold(true);
                printerService.printColumnsString(new String[]{"", "", "", "", unidadMedidaItem}, new int[]{},
                        new int[]{}, null);
                sunmiSetBold(false);
                printerService.printText("", null);
                for (Product producto : productos) {
                    // Products without both readings are left out of the table; the delivered
                    // units printed for the others were filled in by setDeliveredUnits.
                    if (producto.getInput_app_1() == null || producto.getInput_app_2() == null) {
                        continue;
                    }
                    printerService.printColumnsString(new String[]{producto.getCode(), String.valueOf(producto.getUnits()),
                            producto.getInput_app_1(), producto.getInput_app_2(), String.format(Locale.US, "", producto.getDelivered_units()).replace('.', ',')}, new int[]{},
                            new int[]{}, null);
                }
            }
            // A supplied bitmap is printed as is; otherwise the base64 code from consolidation is
            // decoded and narrowed to 80 % width at full height, e.g. 500 by 120 pixels becomes
            // 400 by 120.
            if (bitmapPdf417 != null)
                printerService.printBitmap(bitmapPdf417, null);
            else {
                byte[] imageAsBytes = Base64.decode(pdf417, Base64.DEFAULT);
                BitmapFactory.Options options1 = new BitmapFactory.Options();

                Bitmap bitmap1 = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options1);
                double width = bitmap1.getWidth() * 0.8;

                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, (int) width, bitmap1.getHeight(), true);
                printerService.printBitmap(bitmap2, null);
            }
            printerService.lineWrap(1, null);
            // "Cedible" is printed only on the issuer copy of a credit order whose method equals
            // the compared value.
            if (!isCopyClient && Orden.getIsCreditOrder(mOrden.getCustom_2()) && selectedPaymentMethod.equals("")) {
                printerService.printText("Cedible", null);
                printerService.lineWrap(3, null);
            }
            printerService.lineWrap(4, null);
            // For the compared payment options the client copy is the shorter printBoletaClient
            // layout; otherwise this method prints it again with isCopyClient true.
            if (!isCopyClient) {
                if (!mOrden.getBilling_information().getPayment_option().equals("") && !mOrden.getBilling_information().getPayment_option().equals("")) {
                    printBoletaClient(pdf417, folio, bitmapPdf417);

                } else
                    printDocument(pdf417, folio, true, bitmapPdf417);
            } else {
                finishSetResult();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Client copy used for the compared payment options. It mirrors the client branch of
     * printDocument, but prints a fixed item name, puts the charge after the tax line, has no
     * legal-receipt text and no "Cedible", and always finishes with finishSetResult.
     */
    private void printBoletaClient(String pdf417, long folio, Bitmap bitmapPdf417) {
        try {

            //  ESC/POS instruction set
            printerService.setAlignment(1, null);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
            options.inDensity = DisplayMetrics.DENSITY_DEFAULT;

            Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.lipigas_sustancia, options);
            printerService.printBitmap(bmp1, null);

            sunmiSetBold(true);
            printerService.lineWrap(1, null);
            printerService.setFontSize(20, null);
            printerService.printTextWithFont("", "", 20, null);
            printerService.printText(getNameDoc() + "\n", null);
            printerService.printTextWithFont("" + folio + "\n", "", 24, null);
            printerService.printTextWithFont("Copia " + ("Cliente") + "\n", "", 20, null);
            printerService.lineWrap(2, null);
            printerService.printText("DISTRIBUIDORA EJEMPLO S.A.\n", null);
            printerService.printText("", null);
            printerService.printText("OFICINA 1, CALLE EJEMPLO, CIUDAD.\n", null);

            sunmiSetBold(false);
            printerService.lineWrap(1, null);
            // The depot name is the first route address with its "[...] " prefix removed.
            printerService.printText(getFixedDepositName(mAddresses.get(0).getAddress_1()) + "\n", null);


            printerService.lineWrap(1, null);
            printerService.setAlignment(0, null);
            Date since = new Date(TimeUtils.getServerTime(this, true));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            printerService.printText("FECHA: " + dateFormat.format(since) + "\n", null);
            printerService.printText("" + mOrden.getBilling_information().getTax_id() + "\n", null);
            printerService.printText("" + mAddress.getCode() + " \n", null);
            printerService.printText("CLIENTE: " + mOrden.getBilling_information().getBusiness_name() + "\n", null);
            printerService.printText("GIRO: " + mOrden.getBilling_information().getBusiness_activity() + "\n", null);
            // Same due-date rule as printDocument.
            printerService.printText("FECHA VENCIMIENTO: " + (selectedPaymentMethod.equals("") ? getFechaVencimiento(mOrden.getBilling_information().getDue_date(), mOrden.getBilling_information().getPayment_term()) : dateFormat.format(since)) + "\n", null);

            if (mAddress.getClient_type() == null || (!mAddress.getClient_type().equals("30") && !mAddress.getClient_type().equals("40")))
                if (Orden.getIsCreditOrder(mOrden.getCustom_2()) && selectedPaymentMethod.equals("")) {
                    printerService.printText("", null);
                } else
                    printerService.printText("" + mOrden.getCustom_2() + "\n", null);

            String direccionEntrega = mAddress.getAddress_1();
            if (mAddress.getmAreaLevel3() != null && !mAddress.getmAreaLevel3().equals("")) {
                direccionEntrega += ", " + mAddress.getmAreaLevel3();
            }

            printerService.printText("LUGAR DE ENTREGA: " + direccionEntrega + "\n", null);
            printerService.printText("NO. PEDIDO:" + (mOrden.getCode()) + "\n", null);

            if (mOrden.getBilling_information().getPurchase_order() != null && !mOrden.getBilling_information().getPurchase_order().equals("0"))
                printerService.printText("ORDEN DE COMPRA: " + mOrden.getBilling_information().getPurchase_order() + "\n", null);
            if (mOrden.getBilling_information().getPayment_option().equals("")) {
                String detalle = "TIPO TRASLADO: operación constituyente venta\n";
                printerService.printText(detalle, null);
            }
            printerService.printText("", null);

            sunmiSetBold(true);
            printerService.setFontSize(18, null);
            printerService.printColumnsString(new String[]{"CANT.", "DETALLE", "", "MONTO"}, new int[]{},
                    new int[]{}, null);
            sunmiSetBold(false);
            printerService.printText("", null);
            String unidad = facturationKG ? "" : "";
            printerService.printColumnsString(new String[]{String.format(Locale.US, "", litrosInyectadosToPrint).replace('.', ',') + " " + unidad,
                    "Gas Licuado Granel", String.format(Locale.US, "", precioUnitarioToPrint).replace('.', ','), "$ " + String.format(Locale.US, "", montoNetoSinDescToPrint).replace(',', '.')}, new int[]{},
                    new int[]{}, null);
            printerService.setFontSize(20, null);
            printerService.lineWrap(1, null);
            if (descuentoToPrint != 0) {

                // Same charge-or-discount labelling as the issuer copy.
                String tipoDescuento = descuentoToPrint > 0 ? "CARGO" : mOrden.getCustom_9() != null && Double.valueOf(mOrden.getCustom_9()) != 0 && (mOrden.getCustom_10() == null || Double.valueOf(mOrden.getCustom_10()) == 0) ? ("DESCUENTO (" + (Double.valueOf(mOrden.getCustom_9())) / 10D + " %)") : "DESCUENTO";
                printerService.printText(tipoDescuento + ": $ " + String.format(Locale.US, "", descuentoToPrint).replace(',', '.') + "\n", null);
            }


            printerService.printText("MONTO NETO: $ " + String.format(Locale.US, "", montoNetoToPrint).replace(',', '.') + "\n", null);
            printerService.printText("" + String.format(Locale.US, "", ivaToPrint).replace(',', '.') + "\n", null);
            if (cargoInyectoToPrint != 0) {
                // The charge label falls back to "ADELANTO INYECTO" here instead of "RECARGO".
                String valor = mOrden.getBilling_information().getCustom_2() == null ? "ADELANTO INYECTO" : mOrden.getBilling_information().getCustom_2().toUpperCase();
                printerService.printText(valor + ": $ " + String.format(Locale.US, "", cargoInyectoToPrint).replace(',', '.') + "\n", null);
            }

            printerService.lineWrap(1, null);
            printerService.setFontSize(22, null);
            printerService.printText("TOTAL: $ " + String.format(Locale.US, "", totalToPrint).replace(',', '.') + "\n\n", null);
            printerService.setFontSize(20, null);

            NumberToWords numberToWords = new NumberToWords(totalToPrint);


            if (totalToPrint == 0) {
                printerService.printText("SON: cero pesos." + "\n\n", null);
            } else {
                printerService.printText("" + numberToWords.convertirLetras(totalToPrint) + " pesos." + "\n\n", null);
            }
            sunmiSetBold(true);
            String nombre = null;
            String rut = null;
            for (CustomField customField : mAddress.getCustomFields()) {
                if (customField.getTitle().toLowerCase().equals("nombre")) {
                    nombre = customField.getValue();
                }
                if (customField.getTitle().toLowerCase().contains("")) {
                    rut = customField.getValue();
                }
            }
            printerService.printText("NOMBRE: " + (nombre == null ? "_______________________" : nombre) + "\n\n\n", null);
            printerService.printText("" + (rut == null ? "_______________________" : rut) + "\n\n\n", null);
            Bitmap bitmap = getSignature();
            if (bitmap != null) {
                printerService.printText("FIRMA:\n", null);
                printerService.printBitmap(bitmap, null);
                printerService.lineWrap(1, null);
            } else
                printerService.printText("FIRMA:________________________\n\n\n", null);
            sunmiSetBold(false);

            printerService.printText("Chofer: " + mVehicle.getFullName() + "\n", null);
            printerService.printText("Camion: " + mVehicle.getLicensePlate() + "\n", null);
            // Client type 25 gets no product table on this copy.
            if (mAddress.getClient_type() == null || !mAddress.getClient_type().equals("25")) {
                ArrayList<Product> productos = mOrden.getProductos();
                printerService.printText("", null);
                sunmiSetBold(true);
                printerService.printColumnsString(new String[]{"", "", "", "", unidadMedidaItem}, new int[]{},
                        new int[]{}, null);
                sunmiSetBold(false);
                printerService.printText("", null);
                for (Product producto : productos) {
                    if (producto.getInput_app_1() == null || producto.getInput_app_2() == null) {
                        continue;
                    }
                    printerService.printColumnsString(new String[]{producto.getCode(), String.valueOf(producto.getUnits()),
                            producto.getInput_app_1(), producto.getInput_app_2(), String.format(Locale.US, "", producto.getDelivered_units()).replace('.', ',')}, new int[]{},
                            new int[]{}, null);
                }
            }
            // The PDF417 image is printed from the supplied bitmap or decoded and narrowed to 80 %
            // width, as in printDocument.
            if (bitmapPdf417 != null)
                printerService.printBitmap(bitmapPdf417, null);
            else {
                byte[] imageAsBytes = Base64.decode(pdf417, Base64.DEFAULT);
                BitmapFactory.Options options1 = new BitmapFactory.Options();

                Bitmap bitmap1 = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options1);
                double width = bitmap1.getWidth() * 0.8;

                Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, (int) width, bitmap1.getHeight(), true);
                printerService.printBitmap(bitmap2, null);
            }

            printerService.lineWrap(4, null);
            // Reached only after the whole copy printed, so the result is returned only when
            // printing did not throw.
            finishSetResult();
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Cancels the pending agent document off the UI thread. On success it clears docIdCreated and
     * returns the screen to the not-created state, so the quantity can be recalculated and a new
     * document created.
     */
    private class CancelTask extends AsyncTask<Void, Void, String> {

        private String text = "";
        private boolean statusResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown with the support fragment manager; the background step can only
            // change its message through runOnUiThread.
            customProgressDialog.show(getSupportFragmentManager(), "custom");
        }

        protected String doInBackground(Void... params) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customProgressDialog.setMessage("Calling cancel...");
                    }
                });
                // Without a pending document id no agent call is made and the message asks to
                // generate one first.
                if (docIdCreated != null) {
                    CancelCommandResult cancelDocument = AgentJsonSocketClient.callCancel(docIdCreated);
                    if (cancelDocument.isSuccess()) {
                        text = "Doc: " + docIdCreated.toString() + "" + cancelDocument.getStatus();
                        docIdCreated = null;
                        statusResult = true;
                    } else {
                        text = cancelDocument.getErrorMessage();
                    }
                } else
                    text = "No existe documento generado. Ejecute Gendoc";
            } catch (Exception e) {
                text = e.getMessage();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            customProgressDialog.dismissDialog();
            Toast.makeText(PrinterActivity.this, result, Toast.LENGTH_LONG).show();
            if (statusResult)
                showCreatedStatus(false);
        }
    }

    /**
     * Generates the invoice (type 33) off the UI thread. On success it keeps the document id and
     * folio for ConsolidateTask and finishSetResult; on failure it offers to open the agent app.
     */
    private class GendocFacturaTask extends AsyncTask<Void, Void, String> {

        private String text = "";
        private boolean statusResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            customProgressDialog.show(getSupportFragmentManager(), "custom");
        }

        protected String doInBackground(Void... params) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customProgressDialog.setMessage("Creando factura electronica...");
                    }
                });
                // genDocFactura runs on the worker thread and reads the *ToPrint fields written by
                // the UI thread during calculation.
                OperationCL_DOC oper = genDocFactura();
                try {
                    // A 50000 ms agent timeout is set before each generation call.
                    AgentJsonSocketClient.setTimeout(50000);
                    GendocCommandResult result = AgentJsonSocketClient.callGendoc("33", oper);
                    if (result != null && result.isSuccess()) {
                        docIdCreated = result.getDocId();
                        folio = result.getFolio();
                        statusResult = true;
                        text = "Doc: " + result.getDocId() + "" + result.getStatus();
                    } else {
                        // When the call returns null, reading its error message throws and the
                        // inner catch reports the exception text.
                        text = result.getErrorMessage();
                    }
                } catch (Exception e) {
                    text = e.toString();
                }
            } catch (Exception e) {
                text = e.getMessage();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            customProgressDialog.dismissDialog();
            Toast.makeText(PrinterActivity.this, result, Toast.LENGTH_LONG).show();
            if (statusResult) {
                showCreatedStatus(true);
            } else
                showDialogOpenGosocket();
        }
    }

    /**
     * Generates the receipt (type 39) exactly as GendocFacturaTask does the invoice, storing the
     * same id and folio.
     */
    private class GendocBoletaTask extends AsyncTask<Void, Void, String> {

        private String text = "";
        private boolean statusResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            customProgressDialog.show(getSupportFragmentManager(), "custom");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customProgressDialog.setMessage("Creando boleta electronica...");
                    }
                });
                OperationCL_Boleta oper = genDocBoleta();
                try {
                    AgentJsonSocketClient.setTimeout(50000);
                    GendocCommandResult result = AgentJsonSocketClient.callGendoc("39", oper);
                    if (result != null && result.isSuccess()) {
                        text = "Doc: " + result.getDocId() + "" + result.getStatus();
                        docIdCreated = result.getDocId();
                        folio = result.getFolio();
                        statusResult = true;
                    } else {
                        text = result.getErrorMessage();
                    }
                } catch (Exception e) {
                    text = e.toString();
                }
            } catch (Exception e) {
                text = e.getMessage();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            customProgressDialog.dismissDialog();
            Toast.makeText(PrinterActivity.this, result, Toast.LENGTH_LONG).show();
            if (statusResult) {
                showCreatedStatus(true);
            } else
                showDialogOpenGosocket();
        }
    }

    /**
     * Generates the dispatch guide (type 52) exactly as GendocFacturaTask does the invoice.
     */
    private class GendocGuiaTask extends AsyncTask<Void, Void, String> {

        private String text = "";
        private boolean statusResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            customProgressDialog.show(getSupportFragmentManager(), "custom");
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customProgressDialog.setMessage("Creando guia de despacho electronica...");
                    }
                });
                OperationCL_DOC oper = genDocGuia();
                try {
                    AgentJsonSocketClient.setTimeout(50000);
                    GendocCommandResult result = AgentJsonSocketClient.callGendoc("52", oper);
                    if (result != null && result.isSuccess()) {
                        text = "Doc: " + result.getDocId() + "" + result.getStatus();
                        docIdCreated = result.getDocId();
                        folio = result.getFolio();
                        statusResult = true;
                    } else {
                        text = result.getErrorMessage();
                    }
                } catch (Exception e) {
                    text = e.toString();
                }
            } catch (Exception e) {
                text = e.getMessage();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            customProgressDialog.dismissDialog();
            Toast.makeText(PrinterActivity.this, result, Toast.LENGTH_LONG).show();
            if (statusResult) {
                showCreatedStatus(true);
            } else
                showDialogOpenGosocket();
        }
    }

    /**
     * Consolidates the pending document with the agent and gets back a base64 PDF417 image.
     * Success clears docIdCreated so the same document is not consolidated twice; onPostExecute
     * then prints and stores the image.
     */
    private class ConsolidateTask extends AsyncTask<Void, Void, String> {

        private String text = "";
        private String pdf417;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            customProgressDialog.show(getSupportFragmentManager(), "custom");
        }

        protected String doInBackground(Void... params) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customProgressDialog.setMessage("Imprimiendo...");
                    }
                });
                if (docIdCreated != null) {
                    // The second argument "0" is passed to every consolidation call.
                    ConsolidateCommandResult consolidateCommandResult = AgentJsonSocketClient.callConsolidate(docIdCreated, "0");
                    if (consolidateCommandResult.isSuccess()) {
                        text = "Doc: " + docIdCreated.toString() + "" + consolidateCommandResult.getStatus();
                        docIdCreated = null;
                        Log.i(TAG, "doInBackground: + " + consolidateCommandResult.getCode());
                        pdf417 = consolidateCommandResult.getCode();
                    } else {
                        text = consolidateCommandResult.getErrorMessage();

                    }
                } else
                    text = "No existe documento generado. Ejecute Gendoc";
            } catch (Exception e) {
                text = e.getMessage();
            }
            return text;
        }

        @Override
        protected void onPostExecute(String result) {
            customProgressDialog.dismissDialog();
            Toast.makeText(PrinterActivity.this, result, Toast.LENGTH_LONG).show();


            // Without a returned code nothing is printed or saved and the screen stays open.
            if (pdf417 != null) {

                if (printerService != null) {
                    // Delivered units are split and the order saved before printing, because the
                    // printout lists each product's delivered units.
                    setDeliveredUnits();
                    printDocument(pdf417, folio, false, null);
                    // Written after printing so an emergency copy can reprint it later through
                    // getLocalPdf417.
                    saveLocalPdf417(pdf417);
                } else {
                    // Without a printer only the image is stored; setDeliveredUnits and saveOrder
                    // do not run on this path. Accepting the dialog still returns the billed
                    // values to the caller.
                    saveLocalPdf417(pdf417);
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PrinterActivity.this);
                    alertDialog.setTitle("Advertencia");
                    final String text = "La conexión con la impresora ha fallado, ¿Desea continuar sin imprimir?.";
                    alertDialog.setMessage(text + "\nFolio: " + folio);
                    alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishSetResult();
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.cancel), null);
                    alertDialog.create().show();

                }
            }

        }


    }

    /**
     * The tick shows when the address has either a signature URL or the signature flag.
     */
    public void showCheck() {
        img_check_signature.setVisibility(mAddress.getSignatureUrl() == null && !mAddress.getHasSignature() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Offers to launch the document agent app by its package name after a failed generation; a
     * toast reports when it is not installed.
     */
    private void showDialogOpenGosocket() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_dialog_drivin))
                .setMessage("No es posible conectar con GoSocket, ¿desea abrir la aplicación?")
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("gosocket.net.androidasyncagent");    //name de la app gosocket
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(PrinterActivity.this, "No se encontro GoSocket", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }

    /**
     * Returns a "dd-MM-yyyy" due date. With a due-date text, it keeps that day, moves it to the
     * month after the current device month and sets the server year, or the next year when the
     * current month is December. Otherwise a nonzero payment term counts that many days from the
     * server date, with 999 meaning today, and no term also means today.
     */
    public String getFechaVencimiento(String DUE_DATE, int PAYMENT_TERM) {
        Log.i(TAG, "getFechaVencimiento: DUE_DATE: " + DUE_DATE + " PAYMENT_TERM: " + PAYMENT_TERM);
        if (DUE_DATE != null) {
            SimpleDateFormat formatter2;
            SimpleDateFormat formatter1;
            try {

                formatter2 = new SimpleDateFormat("dd-MM-yyyy");
                formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date fecha = formatter1.parse(DUE_DATE);
                Calendar dueDate = Calendar.getInstance();
                Calendar currentDate = Calendar.getInstance();
                currentDate.setTime(new Date(TimeUtils.getServerTime(this, true)));
                // monthPay is read from a fresh Calendar before setTime, so it is the current
                // device month plus one. Used as a zero-based index it names the following month;
                // 12 wraps to January.
                int monthPay = dueDate.get(Calendar.MONTH) + 1;
                dueDate.setTime(fecha);
                // The calendar is lenient, so a day that does not exist in the target month rolls
                // forward, e.g. day 31 moved to April becomes the first of May.
                dueDate.set(Calendar.MONTH, monthPay == 12 ? 0 : monthPay);
                if (monthPay == 12) {
                    dueDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR) + 1);
                } else
                    dueDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
                return formatter2.format(dueDate.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
                // When the first pattern fails, a second formatter is tried with the same month
                // and year rule; if that fails too, the raw due-date text is returned unchanged.
                try {
                    formatter1 = new SimpleDateFormat("", Locale.US);
                    formatter2 = new SimpleDateFormat("dd-MM-yyyy");
                    Date fecha = formatter1.parse(DUE_DATE);
                    Calendar dueDate = Calendar.getInstance();
                    Calendar currentDate = Calendar.getInstance();
                    currentDate.setTime(new Date(TimeUtils.getServerTime(this, true)));
                    int monthPay = dueDate.get(Calendar.MONTH) + 1;
                    dueDate.setTime(fecha);
                    dueDate.set(Calendar.MONTH, monthPay == 12 ? 0 : monthPay);
                    if (monthPay == 12) {
                        dueDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR) + 1);
                    } else
                        dueDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
                    return formatter2.format(dueDate.getTime());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                    return DUE_DATE;
                }
            }
        } else if (PAYMENT_TERM != 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            Calendar dueDate = Calendar.getInstance();
            dueDate.setTime(new Date(TimeUtils.getServerTime(this, true)));
            if (PAYMENT_TERM == 999) {
                return formatter.format(dueDate.getTime());
            }
            // E.g. a term of 30 gives the server date plus 30 days, rolling over months and years
            // as needed.
            dueDate.add(Calendar.DATE, PAYMENT_TERM);
            return formatter.format(dueDate.getTime());
        } else {
            Date now = new Date(TimeUtils.getServerTime(this, true));
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            return formatter.format(now);
        }
    }

    /**
     * In reprint mode the screen just closes. Otherwise the billed values go back as strings with
     * RESULT_OK; the quantity is truncated to an int, e.g. 52.5 becomes "52".
     */
    private void finishSetResult() {
        if (emergencyCopy) {
            finish();
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(KEY_LITROSINYECTADOS, String.valueOf((int) litrosInyectadosToPrint));
            returnIntent.putExtra(KEY_MONTONETO, String.valueOf(montoNetoToPrint));
            returnIntent.putExtra(KEY_MONTOIVA, String.valueOf(ivaToPrint));
            returnIntent.putExtra(KEY_MONTOTAL, String.valueOf(totalToPrint));
            returnIntent.putExtra(KEY_FOLIO, String.valueOf(folio));
            returnIntent.putExtra(KEY_PAYMENT_METHOD, selectedPaymentMethod);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Returns the most recently modified file in the address's image folder whose name contains
     * "pdf417" and ".jpg", decoded to a bitmap, or null when there is none. saveLocalPdf417
     * creates names of that shape.
     */
    private Bitmap getLocalPdf417() {
        File imagen = null;
        // The folder depends on the address and the active scenario's deploy date and id, so only
        // images saved for this address in this scenario are found.
        File[] files = DrivinFileUtils.getLocalImagesDir(mAddress, SessionCache.getCache(this).getActiveScenario().getDeploy_date(), SessionCache.getCache(this).getActiveScenario().getId(), getApplicationContext()).listFiles();
        Bitmap myBitmap = null;
        if (files != null) {
            for (File file : files) {
                final String fileName = file.getName();
                if (fileName.contains("pdf417") && fileName.contains(".jpg")) {
                    if (imagen == null || imagen.lastModified() < file.lastModified()) {
                        imagen = file;
                    }
                }
            }
        }
        if (imagen != null && imagen.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeFile detects the format from the file contents, so the PNG data written by
            // saveLocalPdf417 decodes despite the .jpg name.
            myBitmap = BitmapFactory.decodeFile(imagen.toString(), options);

        }
        return myBitmap;
    }

    private void saveLocalPdf417(String pdf417) {
        // Same decode and 80 % width scaling as printing, so a later reprint matches the original
        // printout.
        byte[] imageAsBytes = Base64.decode(pdf417, Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap1 = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length, options);
        double width = bitmap1.getWidth() * 0.8;

        Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap1, (int) width, bitmap1.getHeight(), true);
        saveLocalPdf417(bitmap2);
    }
/**
 * Finds the newest file named like "signature...jpg" in the same folder and scales it to 160 by
 * 160 pixels; returns null when none exists.
 */
private Bitmap getSignature() {
        File imagen = null;
        File[] files = DrivinFileUtils.getLocalImagesDir(mAddress, SessionCache.getCache(this).getActiveScenario().getDeploy_date(), SessionCache.getCache(this).getActiveScenario().getId(), getApplicationContext()).listFiles();
        Bitmap myBitmap = null;
        if (files != null) {
            for (File file : files) {
                final String fileName = file.getName();
                if (fileName.contains("signature") && fileName.contains(".jpg")) {
                    if (imagen == null || imagen.lastModified() < file.lastModified()) {
                        imagen = file;
                    }
                }
            }
        }
        if (imagen != null && imagen.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            myBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imagen.toString(), options), 160, 160, true);

        }
        return myBitmap;
    }
    /**
     * Writes the bitmap as PNG at quality 100 into a new uniquely named pdf417 file. Any failure,
     * including a null file when permission is missing, is logged and gives null.
     */
    public File saveLocalPdf417(Bitmap bitmap) {
        try {
            File file = createTemporaryFile("pdf417", ".jpg", false);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

            fileOutputStream.close();

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Needs write-storage permission; without it, it requests permission with code 1 and returns
     * null. With override the fixed name part+ext is deleted and recreated; otherwise
     * File.createTempFile adds a generated middle part, so earlier files are kept.
     */
    public File createTemporaryFile(String part, String ext, boolean override) throws Exception {
        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File tempDir = DrivinFileUtils.getLocalImagesDir(mAddress, SessionCache.getCache(this).getActiveScenario().getDeploy_date(), SessionCache.getCache(this).getActiveScenario().getId(), this.getApplicationContext());
            // The image folder is created on first use.
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            if (override) {
                File file = new File(tempDir.getAbsolutePath() + "/" + part + ext);
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                return file;
            }
            return File.createTempFile(part, ext, tempDir);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{WRITE_EXTERNAL_STORAGE},
                    1);
            return null;
        }

    }

    /**
     * Splits the delivered quantity over the order's products in proportion to each one's filled
     * capacity, then saves the order. E.g. capacities 600 and 100 with 100 litres give 85 and 14
     * after truncation; the missing 1 goes to the first product whose second reading exceeds the
     * first, giving 86.
     */
    private void setDeliveredUnits() {
        double totalInstalado = 0D;
        for (Product pro : mOrden.getProductos()) {
            // When no product has both readings the total is 0; the division below then yields
            // NaN, which casts to 0, so every product gets 0 and the whole quantity goes to the
            // correction step.
            totalInstalado += getQuantityByCapacity(pro);
        }
        int litrosResult = (int) litrosInyectadosToPrint;
        int total = 0;
        for (Product pro : mOrden.getProductos()) {
            pro.setStatus_id(order_status_id);
            // Truncating each share can leave the sum below litrosResult, which the correction
            // below makes up.
            int val = (int) (litrosResult * (getQuantityByCapacity(pro) / totalInstalado));
            total += val;
            pro.setDelivered_units(val);
        }

        if (total != litrosResult) {
            int diff = Integer.parseInt(BigDecimal.valueOf(litrosResult - total).setScale(0, RoundingMode.HALF_UP).toPlainString());
            Log.i(TAG, "DIFF: " + diff);
            Product product = null;
            for (Product pro1 : mOrden.getProductos()) {
                // Only a product whose reading rose can take the remainder; if none qualifies the
                // shares stay as they are.
                if (pro1.getInput_app_1() != null && pro1.getInput_app_2() != null && (Double.valueOf(pro1.getInput_app_2()) - Double.valueOf(pro1.getInput_app_1()) > 0)) {
                    product = pro1;
                    break;
                }
            }
            if (product != null) {
                product.setDelivered_units(product.getDelivered_units() + diff);
            }
        }
        saveOrder();
    }

    /**
     * Copies the billed quantity, amounts, folio, payment method and the sitrack list into the
     * billing information, marks it billed, and hands the order to RemoteProductDao with the
     * allow-close-with-pending setting.
     */
    public void saveOrder() {


        mOrden.getBilling_information().setLiter_quantity(sitrack_ids);
        mOrden.getBilling_information().setBilled(true);

        // The quantity is stored truncated to an int, the same as the value returned by
        // finishSetResult.
        mOrden.getBilling_information().setBilled_quantity(String.valueOf((int) litrosInyectadosToPrint));
        mOrden.getBilling_information().setBilled_net_amount(String.valueOf(montoNetoToPrint));
        mOrden.getBilling_information().setBilled_tax_amount(String.valueOf(ivaToPrint));
        mOrden.getBilling_information().setBilled_total_amount(String.valueOf(totalToPrint));
        mOrden.getBilling_information().setFolio(String.valueOf(folio));
        mOrden.getBilling_information().setPayment_method(selectedPaymentMethod);

        RemoteProductDao productDao = new RemoteProductDao(this, null);
        AppSettings appSettings = SessionCache.getCache(this).getAppSettings();
        productDao.updateByOrder(mOrden, appSettings.ismAllowCloseWithPending());


    }

    /**
     * Filled capacity is units times the reading increase as a percentage, e.g. 1000 * (80 - 20) /
     * 100 = 600. A product missing either reading counts as 0; non-numeric readings throw.
     */
    private double getQuantityByCapacity(Product pro) {
        double result = pro.getUnits();
        if (pro.getInput_app_1() != null && pro.getInput_app_2() != null) {
            double sum = (result * (Double.valueOf(pro.getInput_app_2()) - Double.valueOf(pro.getInput_app_1()))) / 100;
            Log.i(TAG, "total sum :" + sum);
            return sum;
        }
        return 0;
    }

    /**
     * Tier by net value: above 500001 gives -4 %, above 300001 gives -3 %, above 100000 gives -2
     * %, else 0. The bounds are exclusive, so exactly 100000 gets no discount while 300001 still
     * gets -2 %.
     */
    private double determEscalaDescuento(double valorNeto) {
        if (valorNeto > 500001D)
            return -0.04;
        else if (valorNeto > 300001D)
            return -0.03;
        else if (valorNeto > 100000D)
            return -0.02;
        else return 0D;
    }


    /**
     * Handles request code 1 from both permission request sites. When every returned write-storage
     * result is granted, print is clicked again, passing through the same one-second debounce in
     * onClick; otherwise a toast asks for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            boolean flag = true;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(WRITE_EXTERNAL_STORAGE)) {
                    flag = grantResults[i] == PackageManager.PERMISSION_GRANTED && flag;
                }
            }
            if (flag) {
                buttonPrint.performClick();
            } else {
                Toast.makeText(getApplicationContext(), R.string.enable_permissions, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Quita el prefijo "[...] " del nombre del depósito
    private String getFixedDepositName(String deposit) {
        // Cuts everything up to the first "]" and the character after it, e.g. "[12] Depot"
        // becomes "Depot". A "]" in the last position makes substring throw, and text without "]"
        // comes back unchanged.
        if (deposit.contains("]")) {

            for (int i = 0; i < deposit.length(); i++) {
                if (deposit.charAt(i) == ']') {
                    deposit = deposit.substring(i + 2);
                    break;
                }
            }
            Log.i(TAG, "bindDeposit: " + deposit);
        }
        return deposit;
    }


}
