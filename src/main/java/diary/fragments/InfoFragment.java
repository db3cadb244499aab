/*
 * Shows the app info screen: diary entry counts, share, rate, credits, PDF export and read-aloud
 * entry points, and a one-time premium upgrade sold through Play Billing. On view creation it
 * opens the diary box, wires the buttons, starts a billing connection and themes the views; once
 * billing connects it queries owned purchases and the premium product, and each purchase goes
 * through handlePurchase, which acknowledges new ones and sets the premium flag that updateUi
 * shows. A local broadcast carrying the restore message refreshes the counts, and onResume
 * reapplies the theme when the primary colour has changed. Error and success dialogs appear only
 * while the fragment is visible and resumed.
 */
package diary.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import diary.R;
import diary.activities.CreditsActivity;
import diary.activities.HomeActivity;
import diary.activities.MyBaseActivity;
import diary.activities.PrintActivity;
import diary.activities.RateMeActivity;
import diary.activities.ReadOutActivity;
import diary.modal.Diary;
import diary.modal.DiaryHelper;
import diary.plus.library.SweetAlertDialog;
import diary.plus.plus.Constants;
import diary.plus.plus.MyApp;
import diary.plus.plus.RateShareHelper;

import io.objectbox.Box;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends Fragment {

    private static final String TAG = "InfoFragment";
    private static final int RC_REQUEST = 10001;
    /**
     * Product ID of the one-time in-app premium purchase, used both to query its details and its
     * price.
     */
    private static final String SKU_PREMIUM = "diary_premium";
    /**
     * Receives the outcome of the purchase flow launched from onRemoveAdButtonClicked2.
     * PurchaseIsActive is cleared first for every outcome because the flow has ended; an OK result
     * with purchases hands each one to handlePurchase, a user cancel stays silent, and any other
     * code shows a generic error, subject to canComplain.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Log.d(TAG, "onPurchasesUpdated: ");
            MyBaseActivity.PurchaseIsActive = false;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // The user cancelled the purchase flow; nothing to report.
            } else {
                // Handle any other error codes.
                complain(true, getString(R.string.something_went_wrong));
            }
        }
    };
    private BillingClient billingClient;
    private Button purchaseButton, share, rate, pdf, readout;
    /**
     * Set true once a purchase is confirmed here; updateUi consults it only when Constants does
     * not already mark the user premium.
     */
    private boolean mIsPremium = false;
    private LinearLayout premiumLL, removeAdLL;
    /**
     * Null until the product query returns a match; while null the purchase click shows an
     * unavailable message instead of launching billing.
     */
    private ProductDetails productDetails;
    /**
     * True only while the fragment's menu is visible and the fragment is resumed, recomputed in
     * setMenuVisibility; complain drops every message while it is false.
     */
    private boolean canComplain;
    private DiaryHelper diaryHelper;
    private TextView totalEntriesCount, favoriteEntriesCount;
    private LinearLayout diaryCountLL;
    /**
     * Primary colour at the time of the last theming, compared in onResume to detect a theme
     * change.
     */
    private int currentTheme;
    /**
     * Registered for Constants.EVENT in onViewCreated and unregistered in onDestroy; only the
     * restore message triggers work, recounting entries after data has been replaced.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(Constants.MESSAGE);
            Log.d(TAG, "InfoFragment Got message: " + message);
            if (Constants.MESSAGE_RESTORE.equals(message)) {
                updateDiaryCount();
            }
        }
    };

    /**
     * Opting into the options menu is what routes menu item clicks to onOptionsItemSelected.
     */
    public InfoFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Adds no items; onOptionsItemSelected still receives clicks on items the host activity put in
     * the menu.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View mView = inflater.inflate(R.layout.fragment_info, container, false);

        currentTheme = Constants.getThemePrimaryColor();

        // The helper must exist before onResume calls updateDiaryCount; it reads from the
        // application's ObjectBox store.
        Box<Diary> diaryBox = ((MyApp) requireActivity().getApplication()).getBoxStore().boxFor(Diary.class);
        diaryHelper = new DiaryHelper(diaryBox);
        // prepareViews runs before setupBillingClient because billing callbacks write to
        // purchaseButton and the premium rows; applyTheme runs last because it colours pdf and
        // readout, which setupPdf and setupReadOut assign.
        prepareViews(mView);
        setupBillingClient();
        setupPdf(mView);
        setupReadOut(mView);
        applyTheme();

        return mView;
    }

    /**
     * Uses the dark variant of the theme colour for button text and the count panel. mutate()
     * gives the panel its own drawable so recolouring does not affect other views sharing the same
     * background resource; only a GradientDrawable background is recoloured, with a 1-pixel stroke
     * in the same colour.
     */
    private void applyTheme() {
        int themeColor = Constants.getThemePrimaryDarkColor();
        purchaseButton.setTextColor(themeColor);
        pdf.setTextColor(themeColor);
        if (readout != null) {
            readout.setTextColor(themeColor);
        }
        share.setTextColor(themeColor);
        rate.setTextColor(themeColor);

        Drawable background = diaryCountLL.getBackground().mutate();
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setColor(themeColor);
            gradientDrawable.setStroke(1, themeColor);
        }
    }

    /**
     * Does nothing unless canComplain, so billing callbacks arriving while the screen is hidden or
     * paused show no dialog. The dialog is created with one type and, after show(), switched to
     * the error or the success type together with the theme colour.
     */
    private void complain(boolean isError, String message) {
        if (!canComplain) {
            return;
        }
        String type = getString(isError ? R.string.error : R.string.success);
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getContext(), 2)
                .setTitleText(type)
                .setContentText(message)
                .setConfirmText(getString(R.string.okay))
                .setConfirmClickListener(SweetAlertDialog::dismiss);
        sweetAlertDialog.show();
        sweetAlertDialog.changeAlertType(isError ? 1 : 2, Constants.getThemePrimaryDarkColor());
    }

    /**
     * A null purchase, meaning nothing is owned, is ignored, as is any state other than PURCHASED,
     * such as pending. An unacknowledged purchase is acknowledged first, and premium is granted
     * only when the acknowledgement returns OK, with a thank-you dialog and an analytics event; an
     * already acknowledged one, as found when queryPurchases restores ownership, grants premium at
     * once without a dialog.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "handlePurchase: ");
        if (purchase == null) {
            return;
        }
        Log.d(TAG, "handlePurchase: purchase " + purchase.getPurchaseState());
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Purchase acknowledged
                    Log.d(TAG, "onAcknowledgePurchaseResponse: ");
                    complain(false, getString(R.string.thanks_for_upgrading_to_premium));
                    mIsPremium = true;
                    Constants.setPremiumUser(mIsPremium);
                    updateUi();
                    HomeActivity.logFBEvent(5236, "premium_user");
                }
            }
        };
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d(TAG, "handlePurchase: purchase.isAcknowledged() " + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // Play Billing refunds new purchases that stay unacknowledged for three days, so
                // this call is what makes the sale stick.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            } else {
                Log.d(TAG, "handlePurchase: already acknowledged");
                mIsPremium = true;
                Constants.setPremiumUser(mIsPremium);
                updateUi();
            }
        }
    }

    /**
     * Launches the Play purchase sheet for the single premium product. PurchaseIsActive is raised
     * before launch and cleared again in purchasesUpdatedListener; a launch result other than OK
     * shows a generic error.
     */
    private void onRemoveAdButtonClicked2() {
        if (productDetails == null) {
            complain(true, getString(R.string.billing_service_unavailable_on_device));
            return;
        }
        MyBaseActivity.PurchaseIsActive = true;
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails)
                .build());
        BillingFlowParams purchaseParams = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult responseCode = billingClient.launchBillingFlow(requireActivity(), purchaseParams);
        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            complain(true, getString(R.string.something_went_wrong));
        }
    }

    /**
     * The purchase button and the whole remove-ads row start the same purchase flow and log the
     * same event. ShareIsActive is raised before the share sheet opens and cleared in onResume
     * when the user comes back.
     */
    private void prepareViews(View mView) {
        rate = mView.findViewById(R.id.rateDiary);
        share = mView.findViewById(R.id.shareDiary);
        rate.setOnClickListener(view -> {
            HomeActivity.logFBEvent(1009, "info_rate_diary");
            showRateMe();
        });
        share.setOnClickListener((View view) -> {
            HomeActivity.logFBEvent(1010, "info_share_diary");
            MyBaseActivity.ShareIsActive = true;
            RateShareHelper.shareDiary(requireContext());
        });
        removeAdLL = mView.findViewById(R.id.removeAdLL);
        premiumLL = mView.findViewById(R.id.premiumLL);
        purchaseButton = mView.findViewById(R.id.purchase);

        purchaseButton.setOnClickListener(view -> {
            HomeActivity.logFBEvent(2000, "onRemoveAdButtonClicked");
            onRemoveAdButtonClicked2();
        });
        removeAdLL.setOnClickListener(view -> {
            HomeActivity.logFBEvent(2000, "onRemoveAdButtonClicked");
            onRemoveAdButtonClicked2();
        });

        diaryCountLL = mView.findViewById(R.id.diaryCountLL);

        totalEntriesCount = mView.findViewById(R.id.totalEntriesCount);
        favoriteEntriesCount = mView.findViewById(R.id.favoriteEntriesCount);

        LinearLayout creditsLL = mView.findViewById(R.id.creditsLL);
        creditsLL.setOnClickListener(this::startCreditsActivity);
    }

    /**
     * The first returned product becomes productDetails, and an empty list sets it to null. When a
     * one-time offer exists, its formatted price labels the button and is cached through
     * Constants.setPrice; otherwise the cached price is shown, so a previously seen price survives
     * a failed query. Ends with updateUi to sync the premium rows.
     */
    private void queryProducts() {
        Log.d(TAG, "queryProducts: ");
        List<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU_PREMIUM)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 @NonNull List<ProductDetails> productDetailsList) {
                Log.d(TAG, "onProductDetailsResponse: ");

                productDetails = productDetailsList.size() > 0 ? productDetailsList.get(0) : null;

                ProductDetails.OneTimePurchaseOfferDetails purchaseOfferDetails = null;
                if (productDetails != null) {
                    Log.d(TAG, "onProductDetailsResponse: " + productDetails.getProductId());
                    purchaseOfferDetails = productDetails.getOneTimePurchaseOfferDetails();
                }
                if (purchaseOfferDetails != null) {
                    String priceInfo = purchaseOfferDetails.getFormattedPrice();
                    purchaseButton.setText(priceInfo);
                    Constants.setPrice(priceInfo);
                    Log.d(TAG, "onProductDetailsResponse: priceInfo " + priceInfo);
                } else {
                    purchaseButton.setText(Constants.getPrice());
                    Log.d(TAG, "onProductDetailsResponse: priceInfo from constant " + Constants.getPrice());
                }

                updateUi();
            }
        };

        // Query product details
        billingClient.queryProductDetailsAsync(params, productDetailsResponseListener);
    }

    /**
     * Restores ownership after each billing connection: only the first returned in-app purchase is
     * passed on, and an empty list passes null, which handlePurchase ignores.
     */
    private void queryPurchases() {
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                Log.d(TAG, "onQueryPurchasesResponse: ");
                Purchase purchase = purchases.size() > 0 ? purchases.get(0) : null;
                handlePurchase(purchase);
            }
        };
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                purchasesResponseListener
        );
    }

    /**
     * enablePendingPurchases is required by the library to build the client, and the listener
     * receives purchase flow results. Purchases and products are queried only after setup reports
     * OK, since the client cannot serve requests before then; a disconnection is only logged.
     */
    private void setupBillingClient() {
        Log.d(TAG, "setupBillingClient: ");

        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected: ");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished: ");
                    // The billing client is ready.
                    queryPurchases();
                    queryProducts();
                }
            }
        };
        billingClient.startConnection(billingClientStateListener);
    }

    /**
     * Forces the read-aloud row visible and opens ReadOutActivity when the button is tapped.
     */
    private void setupReadOut(View view) {
        LinearLayout readoutLL = view.findViewById((R.id.readoutLL));
        readoutLL.setVisibility(View.VISIBLE);
        readout = view.findViewById((R.id.readout));
        readout.setOnClickListener(v -> startActivity(new Intent(getActivity(), ReadOutActivity.class)));
    }

    private void setupPdf(View view) {
        pdf = view.findViewById((R.id.pdf));
        pdf.setOnClickListener(v -> {
            HomeActivity.logFBEvent(2001, "downloadPDFButtonClicked");
            startActivity(new Intent(getActivity(), PrintActivity.class));
        });
    }

    private void showRateMe() {
        startActivity(new Intent(getContext(), RateMeActivity.class));
    }

    /**
     * The total uses the locale's number grouping, so 12345 shows as 12,345 in an English locale;
     * the favourite count goes through the favorites_count format string. With no helper, the
     * whole count panel is hidden instead.
     */
    private void updateDiaryCount() {
        if (diaryHelper != null) {
            long diaryCount = diaryHelper.GetDiaryCount();
            NumberFormat numberFormat = NumberFormat.getInstance();
            String total = numberFormat.format(diaryCount);

            totalEntriesCount.setText(total);
            int favCount = diaryHelper.GetDiaryFavoritesCount();
            String favoritesCount = String.format(getString(R.string.favorites_count), favCount);
            favoriteEntriesCount.setText(favoritesCount);
        } else {
            diaryCountLL.setVisibility(View.GONE);
        }
    }

    /**
     * Billing callbacks may arrive off the main thread, so the visibility changes are posted with
     * runOnUiThread. A premium flag in Constants wins; otherwise mIsPremium picks which row shows.
     * Example: no purchase yet, both flags false, so remove-ads is visible and premium is hidden.
     */
    private void updateUi() {
        Log.d(TAG, "updateUi:isPremiumUser " + Constants.isPremiumUser());
        Log.d(TAG, "updateUi:mIsPremium " + mIsPremium);
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (Constants.isPremiumUser()) {
                    removeAdLL.setVisibility(View.GONE);
                    premiumLL.setVisibility(View.VISIBLE);
                } else {
                    removeAdLL.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
                    premiumLL.setVisibility(mIsPremium ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void startCreditsActivity(View view) {
        Intent creditsIntent = new Intent(getContext(), CreditsActivity.class);
        startActivity(creditsIntent);
    }

    /**
     * Unregisters the receiver added in onViewCreated, then ends the billing connection when it is
     * ready; if the fragment no longer has an activity, it returns before touching billing.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
        if (getActivity() == null) {
            return;
        }

        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Handles only the rateme item: logs it, opens the rating screen and invalidates the menu so
     * the host rebuilds it; every other item goes to the default handler, and true reports the
     * click as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.rateme) {
            HomeActivity.logFBEvent(1026, "rate_me_info");
            showRateMe();
            requireActivity().invalidateOptionsMenu();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;

    }

    /**
     * Clears ShareIsActive because returning here means the share sheet has closed. Recolours only
     * on an actual theme change, and recounts entries on every resume so entries added or removed
     * elsewhere appear.
     */
    @Override
    public void onResume() {
        MyBaseActivity.ShareIsActive = false;
        super.onResume();

        if (currentTheme != Constants.getThemePrimaryColor()) {
            currentTheme = Constants.getThemePrimaryColor();
            applyTheme();
        }
        updateDiaryCount();
        Log.d(TAG, "InfoFragment onResume");

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated: ");

        // Registered once the view exists, because the receiver's restore handling writes to the
        // count views.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
                mMessageReceiver, new IntentFilter(Constants.EVENT));
    }

    /**
     * Serves as the visibility signal when fragments are paged: canComplain is true only when the
     * menu is shown and the fragment is resumed. Example: after swiping away, menuVisible is
     * false, so a late billing error stays silent.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        Log.d(TAG, "HomeFragment setMenuVisibility: " + menuVisible + " resumed? " + isResumed());
        canComplain = menuVisible && isResumed();
        super.setMenuVisibility(menuVisible);
    }
}
