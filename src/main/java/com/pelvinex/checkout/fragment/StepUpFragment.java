/*
 * Builds the step-up identity challenge screen at runtime from the singleton ChallengeManager
 * state. It shows an optional main question, then one option list or one text field per sub
 * question, or a single free-text field when there are no sub questions, followed by a continue
 * button and a footer. Every input writes into the `answers` SparseArray keyed by sub-question
 * index. `answerViews` collects the views that get required-field errors, appended in the same
 * loop order. The continue button and the done key both check that every AnswerList has a
 * non-blank answer, format TYPE_IN answers, and hand the question text and answers to
 * ChallengeManager.submitAnswers. onCreate must run before onCreateView because it creates the
 * `answers` array that view building and the listeners write into.
 */
package com.pelvinex.checkout.fragment;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.pelvinex.checkout.R;
import com.pelvinex.checkout.VisaActivity;
import com.pelvinex.checkout.analytics.AnalyticsEvent;
import com.pelvinex.checkout.session.AnalyticsTracker;
import com.pelvinex.checkout.event.login.ChallengeEvent;
import com.pelvinex.checkout.flow.FlowStates;
import com.pelvinex.checkout.model.api.dd.AnswerList;
import com.pelvinex.checkout.model.api.dd.AnswerType;
import com.pelvinex.checkout.model.api.dd.SubQuestionList;
import com.pelvinex.checkout.model.walletservices.external.common.ExpirationDate;
import com.pelvinex.checkout.session.ChallengeManager;
import com.pelvinex.checkout.session.LogReporter;
import com.pelvinex.checkout.utils.AnalyticsBuilder;
import com.pelvinex.checkout.utils.AnalyticsBuilder.AnalyticsAction;
import com.pelvinex.checkout.utils.AnalyticsBuilder.AnalyticsField;
import com.pelvinex.checkout.utils.AnalyticsBuilder.AnalyticsScreen;
import com.pelvinex.checkout.utils.AnswerFormatter;
import com.pelvinex.checkout.utils.CheckoutTextUtils;
import com.pelvinex.checkout.utils.FormattingTextWatcher;
import com.pelvinex.checkout.utils.FormattingTextWatcher.FormatStyle;
import com.pelvinex.checkout.widget.ClearableEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows the step-up challenge questions and passes the answers to the challenge service
 * using {@link ChallengeManager}.
 */
public class StepUpFragment extends BaseCheckoutFragment {

    /**
     * Layout inflated in onCreateView and returned as the fragment's view; option rows use it as
     * the parent for their layout params and it is invalidated after each block of dynamic views.
     */
    private ViewGroup rootView = null;
    private Button continueButton = null;
    /**
     * Read from the fragment arguments; a non-empty value is shown through showServerError and
     * switches visaFlow to TOKEN_PRESENT.
     */
    private String token;
    /**
     * Holds the main question view, or null when there is no question text; both submit paths then
     * send an empty question string.
     */
    TextView questionView = null;
    private TextView labelView = null;
    /**
     * Reassigned for every text field built, so after onCreateView it refers only to the last
     * field created.
     */
    private ClearableEditText answerEditText = null;
    private TextView hintView = null;
    private LinearLayout questionsContainer = null;
    /**
     * Last trimmed text written by any focus listener; it is shared by all fields and overwritten
     * on every focus change.
     */
    String formattedText;

    /**
     * Set to true once any option sub question is built. Only text fields with a higher index than
     * that option question see it, and for those TYPE_IN fields it selects the generic answer hint
     * and a separate label.
     */
    boolean hasOptionAnswers;
    /**
     * Keyed by sub-question index 0..n-1, or by 0 alone in the single-field path. The validation
     * loops rely on these keys being contiguous so that get(i) and valueAt(i) name the same entry.
     */
    SparseArray<AnswerList> answers = null;
    /**
     * One view per input is appended in build order, and errors are set through answerViews.get(i)
     * for answer key i. It is cleared at the start of onCreateView so that rebuilt views start
     * again at index 0.
     */
    ArrayList<TextView> answerViews = new ArrayList<TextView>();

    /**
     * Creates a new fragment instance carrying the given token in its arguments.
     *
     * @param token The token that is stored in the fragment arguments.
     * @return instance of StepUpFragment
     */
    public static StepUpFragment newInstance(String token) {
        StepUpFragment fragment = new StepUpFragment();
        Bundle args = new Bundle();
        // The argument key is produced by decodeString; onCreateView reads the token back with an
        // identical call, so both calls must stay identical or the token will not be found.
        int seed = KEY_BYTES[39] - 1;
        args.putString(decodeString(seed, seed | 0x35, 25).intern(), token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, not per view. If the view is rebuilt, answers.put
        // replaces the entry for each index.
        answers = new SparseArray<AnswerList>();
        // Every instance starts in the INITIAL flow; onCreateView may raise it to TOKEN_PRESENT,
        // and analytics calls send this value.
        visaFlow = VisaFlowType.INITIAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Indices in answerViews must restart at 0 each time the view is rebuilt, or error lookups
        // by answer key would hit stale views.
        answerViews.clear();
        if (Debug.isDebuggerConnected()) {
            byte seed = KEY_BYTES[39];
            decodeString(seed, seed - 1, -KEY_BYTES[39]).intern();
        }

        AnalyticsTracker.clearTracker();
        AnalyticsEvent shownEvent = AnalyticsEvent.STEP_UP_SHOWN;

        AnalyticsTracker.clearTracker();
        AnalyticsEvent loadedEvent = AnalyticsEvent.STEP_UP_LOADED;
        // hide any shown loaders
        VisaActivity.getInstance().setProgressBarLoaderVisibility(false);
        // needs to manually inflated from resource id
        rootView = (ViewGroup) inflater.inflate(R.layout.com_pelvinex_checkout_fragment_signin_step_up2, null);
        // Error views are bound before the token check below, which shows or hides the server
        // error through them.
        bindErrorViews(rootView);

        Bundle args = getArguments();
        // Same key derivation as in newInstance, so the token stored there is the one read here.
        int seed = KEY_BYTES[39] - 1;
        token = args.getString(decodeString(seed, seed | 0x35, 25).intern());
        // A null or empty token hides the server error. Otherwise the token text itself is
        // displayed as the server error and the flow type changes.
        if (TextUtils.isEmpty(token)) {
            /*
             * hide server error if no token
             */
            hideServerError();
        } else {
            showServerError(token);
            visaFlow = VisaFlowType.TOKEN_PRESENT;
        }
        // Every dynamically built view goes into this container; most blocks below check it for
        // null, but the continue button and footer are added directly.
        questionsContainer = (LinearLayout) rootView.findViewById(R.id.com_pelvinex_checkout_ll_step_up_questions);

        // question
        ChallengeManager challengeManager = ChallengeManager.getInstance();
        // Defaults to empty so that a missing challengeUserInfo, or a null or empty question text,
        // leaves no question view and questionView null.
        String question = "";
        if (challengeManager.challengeUserInfo != null) {
            question = challengeManager.challengeUserInfo.getQuestionText();
        }
        if (question != null && !question.isEmpty()) {
            questionView = new TextView(VisaActivity.getInstance());
            questionView.setText(question);
            questionView.setTextColor(getResources().getColor(R.color.com_pelvinex_checkout_tv_info_label_color));
            // getDimension returns pixels, so dividing by scaledDensity turns the value back into
            // sp for an SP size. For example, 37 px at scaledDensity 2.0 becomes 18.5 sp, which
            // renders as 37 px again.
            questionView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    getResources().getDimension(R.dimen.com_pelvinex_checkout_thirty_seven_px_sp)
                            / getResources().getDisplayMetrics().scaledDensity);
            questionView.setTypeface(Typeface.DEFAULT);
            LayoutParams questionLayout = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            questionLayout.setMargins(
                    dimenToPx(R.dimen
                            .com_pelvinex_checkout_layout_margin_left_right),
                    dimenToPx(R.dimen.com_pelvinex_checkout_seventy_px),
                    dimenToPx(R.dimen
                            .com_pelvinex_checkout_layout_margin_left_right),
                    0);
            if (questionsContainer != null) {
                questionsContainer.addView(questionView, questionLayout);
            }
        } else {
            questionView = null;
        }
        rootView.invalidate();

        // With at least one sub question, each index gets its own input and AnswerList; otherwise
        // the single free-text path below builds exactly one answer at key 0.
        if (ChallengeManager.getInstance().getSubQuestionCount() > 0) {
            // The count is read again on every iteration from the singleton, so it must not change
            // while the view is being built.
            for (int i = 0; i < ChallengeManager.getInstance().getSubQuestionCount(); i++) {
                // label for editText, or label for the answer options
                ChallengeManager labelManager = ChallengeManager.getInstance();
                String questionLabel = null;
                // The label stays null unless hasSubQuestion(i) is true; a null label then becomes
                // the hint and label text of the field.
                if (labelManager.hasSubQuestion(i)) {
                    SubQuestionList subQuestion = labelManager.challengeUserInfo.getSubQuestionList().get(i);
                    if (subQuestion != null) {
                        questionLabel = subQuestion.getQuestionLabel();
                    }
                }
                // If a sub question has options associated with it , it should be represented as an options question
                // i.e. a list of answer options should be provided
                ChallengeManager optionsManager = ChallengeManager.getInstance();
                // True only when the sub-question list exists, is non-empty and has a non-null
                // entry at i; only then are answer options looked up.
                boolean hasOptions = optionsManager.challengeUserInfo != null
                        && optionsManager.challengeUserInfo.getSubQuestionList() != null
                        && optionsManager.challengeUserInfo.getSubQuestionList().size() > 0
                        && optionsManager.challengeUserInfo.getSubQuestionList().get(i) != null;
                List<String> options = null;
                if (hasOptions) {
                    SubQuestionList subQuestion =
                            optionsManager.challengeUserInfo.getSubQuestionList().get(i);
                    if (subQuestion != null) {
                        options = subQuestion.getAnswerOptions();
                    }
                }
                // A non-empty option list produces tappable rows; a null or empty list falls
                // through to a text field for the same index.
                if (options != null && options.size() > 0) {
                    // if answer options exists, create the new options view
                    labelView = new TextView(VisaActivity.getInstance());
                    addAnswerOptions(questionLabel, labelView, options, i);
                    // initialize the answers list
                    AnswerList answerList = new AnswerList();
                    answerList.setSubQuestionId(ChallengeManager.getInstance().getSubQuestionId(i));
                    // store the answer type of the sub question
                    answerList.setAnswerType(ChallengeManager.getInstance().getAnswerType(i));
                    answers.put(i, answerList);
                    // Later TYPE_IN text fields in this loop read this flag to choose their hint.
                    hasOptionAnswers = true;
                } else {
                    // if answer options do not exist
                    // We need a fresh View for every iteration
                    labelView = new TextView(VisaActivity.getInstance());
                    answerEditText = new ClearableEditText(VisaActivity.getInstance(), "");
                    hintView = new TextView(getActivity());

                    // Local aliases point to the new views just assigned to the fields, so the
                    // listeners below are bound to this iteration's views.
                    TextView subQuestionView = labelView;
                    ClearableEditText answerField = answerEditText;
                    TextView textViewLabel = hintView;

                    // When the container is null no field is built and nothing goes into
                    // answerViews for this index, but the AnswerList below is still stored.
                    if (questionsContainer != null) {

                        // The sub question label is the default hint; the date and TYPE_IN
                        // branches below may replace it.
                        answerField.setHint(questionLabel);
                        answerField.setSingleLine(true);
                        // Single-line text using the visible-password variation with the
                        // caps-characters flag; the date branch below replaces this input type.
                        answerField.setInputType(
                                InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        answerField.setTypeface(Typeface.DEFAULT);
                        LayoutParams answerLayout = new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        answerLayout.setMargins(
                                dimenToPx(R.dimen
                                        .com_pelvinex_checkout_layout_margin_left_right),
                                0,
                                dimenToPx(R.dimen.com_pelvinex_checkout_layout_margin_left_right),
                                0);
                        answerField.setLayoutParams(answerLayout);
                        textViewLabel.setText(questionLabel);
                        LayoutParams textViewLayout = new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.WRAP_CONTENT);
                        // The first field's label gets the larger sixty_five top margin and later
                        // labels get thirty_five, which spaces the first input further from the
                        // content above it.
                        textViewLayout.setMargins(
                                dimenToPx(R.dimen
                                        .com_pelvinex_checkout_adjusted_horizontal_margin),
                                i == 0 ? dimenToPx(R.dimen.com_pelvinex_checkout_sixty_five_px) : dimenToPx(R.dimen.com_pelvinex_checkout_thirty_five_px),
                                dimenToPx(R.dimen
                                        .com_pelvinex_checkout_layout_margin_left_right),
                                0);
                        textViewLabel.setLayoutParams(textViewLayout);
                        textViewLabel.setPadding(
                                dimenToPx(R.dimen.com_pelvinex_checkout_et_text_padding),
                                0, 0, 0);
                        textViewLabel.setTextAppearance(getActivity(), R.style.com_pelvinex_checkout_VisaCheckoutHintLabel);
                        // The label starts invisible and is passed to applyHintLabel by the focus
                        // listener, which controls whether it is shown.
                        textViewLabel.setVisibility(View.INVISIBLE);

                        /*
                         *If the answer is of date: change and sub label for autoformat expiry date if necessary
                         */
                        if (ChallengeManager.getInstance().getAnswerType(i) == AnswerType.TYPE_DATE_IN) {
                            subQuestionView.setText(questionLabel);
                            // setup label layout
                            LayoutParams subQuestionLayout = new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.WRAP_CONTENT);
                            subQuestionLayout.setMargins(
                                    dimenToPx(R.dimen
                                            .com_pelvinex_checkout_layout_margin_left_right),
                                    dimenToPx(R.dimen.com_pelvinex_checkout_seventy_px),
                                    dimenToPx(R.dimen
                                            .com_pelvinex_checkout_layout_margin_left_right),
                                    0);
                            subQuestionView.setTextColor(getResources().
                                    getColor(R.color.com_pelvinex_checkout_tv_info_label_color));
                            subQuestionView.setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    getResources().getDimension(R.dimen.com_pelvinex_checkout_thirty_seven_px_sp) /
                                            getResources().getDisplayMetrics().scaledDensity
                            );
                            subQuestionView.setLayoutParams(subQuestionLayout);
                            subQuestionView.setTypeface(Typeface.DEFAULT);
                            // add label to view
                            questionsContainer.addView(subQuestionView);
                            answerField.addTextChangedListener(new FormattingTextWatcher(answerField, FormatStyle.EXPIRATION_DATE, 5));
                            answerField.setHint(R.string.com_pelvinex_checkout_pi_et_card_expiration_secondary_hint);
                            textViewLabel.setText(R.string.com_pelvinex_checkout_pi_et_card_expiration_secondary_hint);
                            // set the proper input type and apply input type filter for date field
                            answerField.setInputType(InputType.TYPE_CLASS_NUMBER);
                            InputFilter[] filterArray = new InputFilter[1];
                            // The LengthFilter caps the field at 5 characters, the same limit
                            // given to the FormattingTextWatcher above.
                            filterArray[0] = new InputFilter.LengthFilter(5);
                            answerField.setFilters(filterArray);
                        }

                        // Applies only to TYPE_IN fields built after an option question. These get
                        // a separate visible label and the generic answer hint, and
                        // AnswerFocusListener then keeps the hint label's text instead of the sub
                        // question label.
                        if (hasOptionAnswers && ChallengeManager.getInstance().getAnswerType(i) == AnswerType.TYPE_IN) {
                            subQuestionView.setText(questionLabel);
                            // setup label layout
                            LayoutParams subQuestionLayout = new LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    LayoutParams.WRAP_CONTENT);
                            subQuestionLayout.setMargins(
                                    dimenToPx(R.dimen.com_pelvinex_checkout_layout_margin_left_right),
                                    dimenToPx(R.dimen.com_pelvinex_checkout_seventy_px),
                                    dimenToPx(R.dimen.com_pelvinex_checkout_layout_margin_left_right),
                                    0);
                            subQuestionView.setTextColor(getResources().
                                    getColor(R.color.com_pelvinex_checkout_tv_info_label_color));
                            subQuestionView.setTextSize(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    getResources().getDimension(R.dimen.com_pelvinex_checkout_thirty_seven_px_sp) /
                                            getResources().getDisplayMetrics().scaledDensity
                            );
                            subQuestionView.setLayoutParams(subQuestionLayout);
                            subQuestionView.setTypeface(Typeface.DEFAULT);
                            // add label to view
                            questionsContainer.addView(subQuestionView);
                            answerField.setHint(R.string.com_pelvinex_checkout_step_up_answer_hint);
                            textViewLabel.setText(R.string.com_pelvinex_checkout_step_up_answer_hint);
                        }

                        // The first field only moves to the next input. Later fields use DONE with
                        // an EditorActionListener that validates and submits, so a text field at
                        // index 0 never submits from the keyboard.
                        if (i == 0) {
                            answerField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                        } else {
                            answerField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            answerField.setOnEditorActionListener(new EditorActionListener(this, answerField));
                        }
                        // label focus and text listeners
                        answerField.addTextChangedListener(
                                new AnswerTextWatcher(i, answerField));
                        answerField.setOnFocusChangeListener(
                                new AnswerFocusListener(answerField, i, textViewLabel, questionLabel));
                        // Added in loop order so that answerViews.get(i) is the field for answer
                        // key i, as long as every earlier index also added a view.
                        answerViews.add(answerField);
                        // add the views to the layout
                        questionsContainer.addView(textViewLabel);
                        questionsContainer.addView(answerField);
                    }
                    rootView.invalidate();
                    // initialize the answers list
                    AnswerList answerList = new AnswerList();
                    answerList.setSubQuestionId(ChallengeManager.getInstance().getSubQuestionId(i));
                    // we will set the answer type for free form question
                    answerList.setAnswerType(ChallengeManager.getInstance().getAnswerType(i));
                    answers.put(i, answerList);
                }
            }
        } else {
            // if there is no sub question specified for user input (no options)
            answerEditText = new ClearableEditText(VisaActivity.getInstance(), "");
            hintView = new TextView(getActivity());

            ClearableEditText answerField = answerEditText;
            TextView textViewLabel = hintView;
            if (questionsContainer != null) {
                Resources resources = getResources();
                String answerHint = resources
                        .getString(R.string.com_pelvinex_checkout_step_up_answer_hint);
                answerField.setHint(answerHint);
                answerField.setSingleLine(true);
                // Plain text with suggestions turned off; unlike the sub-question fields there is
                // no caps flag.
                answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                answerField.setTypeface(Typeface.DEFAULT);
                LayoutParams answerLayout = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                answerLayout.setMargins(
                        dimenToPx(R.dimen
                                .com_pelvinex_checkout_layout_margin_left_right),
                        0,
                        dimenToPx(R.dimen
                                .com_pelvinex_checkout_layout_margin_left_right),
                        0);
                answerField.setLayoutParams(answerLayout);
                textViewLabel.setText(answerHint);
                LayoutParams textViewLayout = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                textViewLayout.setMargins(
                        dimenToPx(R.dimen
                                .com_pelvinex_checkout_adjusted_horizontal_margin),
                        dimenToPx(R.dimen.com_pelvinex_checkout_thirty_five_px),
                        dimenToPx(R.dimen
                                .com_pelvinex_checkout_layout_margin_left_right),
                        0);
                textViewLabel.setLayoutParams(textViewLayout);
                textViewLabel.setPadding(dimenToPx(R.dimen.com_pelvinex_checkout_et_text_padding),
                        0, 0, 0);
                textViewLabel.setTextAppearance(getActivity(), R.style.com_pelvinex_checkout_VisaCheckoutHintLabel);
                textViewLabel.setVisibility(View.INVISIBLE);
                answerField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // listeners
                answerField.addTextChangedListener(new SingleAnswerTextWatcher(answerField));
                answerField.setOnFocusChangeListener(new SingleAnswerFocusListener(answerField, textViewLabel));
                answerViews.add(answerField);
                // add the views to the layout
                questionsContainer.addView(textViewLabel);
                questionsContainer.addView(answerField);
            }
            rootView.invalidate();

            AnswerList answerList = new AnswerList();
            ChallengeManager instance = ChallengeManager.getInstance();
            // The question code serves as the id for the single answer; when challengeUserInfo is
            // null an empty id is sent instead.
            answerList.setSubQuestionId(instance.challengeUserInfo != null ?
                    instance.challengeUserInfo.getQuestionCode() :
                    "");
            answers.put(0, answerList);
        }
        // continue button
        continueButton = new Button(VisaActivity.getInstance());
        continueButton.setText(R.string.com_pelvinex_checkout_bt_continue);
        // setBackground exists from API 16 (JELLY_BEAN); older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            continueButton.setBackground(getResources().getDrawable(
                    R.drawable.com_pelvinex_checkout_button_selector));
        } else {
            continueButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.com_pelvinex_checkout_button_selector));
        }
        continueButton.setTextColor(getResources().getColor(R.color.com_pelvinex_checkout_bt_text_color));
        // This setTextSize overload takes sp, so the pixel dimension is divided by scaledDensity
        // to keep its on-screen size.
        continueButton.setTextSize(
                getResources().getDimension(R.dimen.com_pelvinex_checkout_bt_text_size)
                        / getResources().getDisplayMetrics().scaledDensity
        );
        // Equal minimum and maximum heights fix the button at the bt_height dimension.
        continueButton.setMaxHeight(dimenToPx(R.dimen.com_pelvinex_checkout_bt_height));
        continueButton.setMinHeight(dimenToPx(R.dimen.com_pelvinex_checkout_bt_height));
        LayoutParams buttonLayout = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        buttonLayout.setMargins(
                dimenToPx(R.dimen
                        .com_pelvinex_checkout_layout_margin_left_right),
                dimenToPx(R.dimen.com_pelvinex_checkout_sixty_px),
                dimenToPx(R.dimen
                        .com_pelvinex_checkout_layout_margin_left_right),
                dimenToPx(R.dimen.com_pelvinex_checkout_sixty_px));
        continueButton.setLayoutParams(buttonLayout);
        // The button and footer are appended after all question inputs, so they always come last
        // in the container.
        questionsContainer.addView(continueButton);

        // lock and terms-privacy footer
        LayoutInflater layoutInflater = LayoutInflater.from(VisaActivity.getInstance());
        View footerSection = layoutInflater.inflate(
                R.layout.com_pelvinex_checkout_layout_terms_privacy_lock_footer, null);
        questionsContainer.addView(footerSection);

        // click listeners for the terms and privacy links in the footer
        bindTermsAndPrivacyLinks(questionsContainer);
        rootView.invalidate();
        // The inherited scrollListener is registered on the root's tree observer each time the
        // view is created.
        rootView.getViewTreeObserver().addOnScrollChangedListener(
                scrollListener);

        // click listener fo the continue button
        continueButton.setOnClickListener(new ContinueClickListener(this));
        // When the challenge comes from VERIFY_TOKEN the back icon is hidden and no listener is
        // set; otherwise the icon is shown and NavLeftListener handles taps.
        if (ChallengeEvent.ChallengeSource.VERIFY_TOKEN
                .equals(ChallengeManager.getInstance().getChallengeSource())) {
            VisaActivity.getInstance().showNavLeftActionIcon(false);
        } else {
            VisaActivity.getInstance().showNavLeftActionIcon(true);
            VisaActivity.getInstance().setNavLeftListener(
                    new NavLeftListener(this));
        }

        // hide the soft keyboard
        VisaActivity.getInstance().showOrHideKeyboard(rootView, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, and the window-state event prompts accessibility
        // services to announce the changed screen.
        getActivity().setTitle(getString(R.string.com_pelvinex_checkout_challenge_please_confirm_your_identify));
        getActivity().getWindow().getDecorView()
                .sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * Adds a sub question label followed by a selectable list of its answer options and a divider.
     *
     * @param subQuestionLabel text of the sub question label
     * @param labelView        view showing the sub question label
     * @param answerOptions    answer options to list
     * @param index            index of the sub question in the answers
     */
    private void addAnswerOptions(final String subQuestionLabel, final TextView labelView, List<String> answerOptions, final int index) {
        // The label text is set even when the container is null, but in that case no view is added
        // and answerViews gets no entry for this index.
        labelView.setText(subQuestionLabel);
        if (questionsContainer != null) {
            LayoutParams labelLp = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // Unlike text-field labels, this label has a bottom margin that separates it from the
            // option rows.
            labelLp.setMargins(
                    dimenToPx(R.dimen.com_pelvinex_checkout_layout_margin_left_right),
                    dimenToPx(R.dimen.com_pelvinex_checkout_seventy_px),
                    dimenToPx(R.dimen
                            .com_pelvinex_checkout_layout_margin_left_right),
                    dimenToPx(R.dimen
                            .com_pelvinex_checkout_sixty_five_px));
            labelView.setTextColor(getResources()
                    .getColor(R.color.com_pelvinex_checkout_tv_info_label_color));
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    getResources().getDimension(R.dimen
                            .com_pelvinex_checkout_thirty_seven_px_sp)
                            / getResources().getDisplayMetrics().scaledDensity);
            labelView.setTypeface(Typeface.DEFAULT);
            labelView.setLayoutParams(labelLp);
            // The label stands in for this index in answerViews, so a required-field error for an
            // unanswered option question is shown on the label.
            answerViews.add(labelView);
            // add the label
            questionsContainer.addView(labelView);
            // programmatically create the answers view
            final LinearLayout optionsLayout = new LinearLayout(
                    VisaActivity.getInstance());
            optionsLayout.setOrientation(LinearLayout.VERTICAL);
            // create a view for each answer option
            for (String option : answerOptions) {
                // The system service name passed to getSystemService is produced by decodeString
                // on every row.
                byte seed = KEY_BYTES[32];
                LayoutInflater layoutInflater = (LayoutInflater) VisaActivity.getInstance()
                        .getSystemService(decodeString(seed, seed | 0x2c, KEY_BYTES[29]).intern());
                // create the answer option view
                final View answerItemView = layoutInflater.inflate(
                        R.layout.com_pelvinex_checkout_answer_list_item, rootView,
                        false);
                final TextView answerText = (TextView) answerItemView
                        .findViewById(R.id.com_pelvinex_checkout_tvAnswer);
                final ImageView checkMark = (ImageView) answerItemView
                        .findViewById(R.id.com_pelvinex_checkout_ivCheckMark);
                answerText.setText(option);
                answerText.setTypeface(Typeface.DEFAULT);
                // click listener for the options
                answerItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide icons of all children
                        for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                            View child = optionsLayout.getChildAt(i);
                            ImageView checkMarkIcon = (ImageView) child
                                    .findViewById(R.id.com_pelvinex_checkout_ivCheckMark);
                            checkMarkIcon.setVisibility(View.GONE);
                        }
                        // show selected icons
                        checkMark.setVisibility(View.VISIBLE);
                        // apply or replace the answer
                        answers.get(index).setAnswer(answerText.getText().toString());

                        // answerViews may hold fewer entries than the index when earlier views
                        // were not built, so the error is cleared only when the entry exists.
                        if (answerViews.size() > index) {
                            // reset the error to null
                            answerViews.get(index).setError(null);
                        }
                    }
                });
                optionsLayout.addView(answerItemView);
            }
            // The divider is a full-width strip whose height comes from the pl_three_px dimension,
            // with the same side margins as the content.
            LayoutParams dividerLayout = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dimenToPx(R.dimen.com_pelvinex_checkout_pl_three_px));
            dividerLayout.setMargins(
                    dimenToPx(R.dimen
                            .com_pelvinex_checkout_layout_margin_left_right),
                    0,
                    dimenToPx(R.dimen
                            .com_pelvinex_checkout_layout_margin_left_right),
                    0);
            View divider = new View(VisaActivity.getInstance());
            divider.setBackgroundColor(VisaActivity.getInstance()
                    .getResources()
                    .getColor(R.color.com_pelvinex_checkout_tab_divider_color));
            divider.setLayoutParams(dividerLayout);
            // The rows go in before the divider, so each option question ends with a divider line.
            questionsContainer.addView(optionsLayout);
            questionsContainer.addView(divider);
        }
        rootView.invalidate();
    }

    @Override
    public final void navigateBack() {
        AnalyticsTracker.clearTracker();
        AnalyticsEvent backEvent = AnalyticsEvent.STEP_UP_BACK;
        // Pops the back stack down to the sign-in screen, which discards this step-up screen.
        VisaActivity.getInstance().popTillThisFragment(
                SignInFragment.SCREEN_NAME);
    }

    private int dimenToPx(int resourceId) {
        // getDimension gives pixels; dividing by density yields dp, and applyDimension converts
        // back to pixels, truncated by the int cast. For example, 30 px at density 2.0 gives 15 dp
        // and then 30 px; a 30.6 px value gives 30.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimension(resourceId)
                        / getResources().getDisplayMetrics().density,
                getResources().getDisplayMetrics());
    }

    static final String SIMPLE_NAME = StepUpFragment.class.getSimpleName();
    /**
     * The canonical name returned by getScreenName identifies this screen.
     */
    private static String CANONICAL_NAME = StepUpFragment.class.getCanonicalName();

    @Override
    public final String getScreenName() {
        return CANONICAL_NAME;
    }

    /**
     * Answer field listener responsible for formatting trimming answer strings
     * and displaying / hiding hint labels
     *
     */
    class AnswerFocusListener extends FocusListener {
        private ClearableEditText editText;
        private int index;
        private TextView hintView;
        private String label;

        public AnswerFocusListener(ClearableEditText editText, int index, TextView hintView, String label) {
            this.editText = editText;
            this.index = index;
            this.hintView = hintView;
            this.label = label;
        }

        @Override
        public void onFieldFocusChanged(View view, boolean focused) {
            // The field is trimmed and written back whenever focus is gained or lost; setText
            // fires the field's text watcher, so answers[index] also receives the trimmed value.
            formattedText = CheckoutTextUtils.getTrimmedText(
                    editText);
            editText.setText(formattedText);
            // Mirrors the check made while building: TYPE_IN fields after an option question keep
            // the hint view's current text as their label, while the others use the sub question
            // label.
            if (hasOptionAnswers && ChallengeManager.getInstance().getAnswerType(index) == AnswerType.TYPE_IN) {
                applyHintLabel(editText, hintView, hintView.getText().toString(), "", focused);
            } else {
                applyHintLabel(editText, hintView, label, "", focused);
            }
        }
    }

    /**
     * Trims the answer and validates and submits the answers when the done action is triggered.
     */
    protected class EditorActionListener implements TextView.OnEditorActionListener {
        ClearableEditText editText;
        StepUpFragment fragment;

        EditorActionListener(StepUpFragment fragment, ClearableEditText editText) {
            this.fragment = fragment;
            this.editText = editText;
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Because && binds tighter than ||, this runs for an Enter key event or for the DONE
            // action even when the event is null.
            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                    actionId == EditorInfo.IME_ACTION_DONE)) {
                String tag = SIMPLE_NAME;
                // rebuild an encoded string from EDITOR_ACTION_BYTES
                byte[] encoded = EDITOR_ACTION_BYTES;
                byte[] decoded = new byte[12];
                int position = 3;
                int value = 68;
                int index = 0;
                while (true) {
                    position++;
                    decoded[index] = (byte) value;
                    if (index == 11) {
                        new String(decoded, 0).intern();
                        break;
                    }
                    byte step = encoded[position];
                    index++;
                    value = value + step + 5;
                }
                /*
                 * set text to trimmed
                 */
                editText.setText(CheckoutTextUtils.getTrimmedText(editText));

                // The loop stops at the first blank answer; TYPE_IN answers before that point are
                // already replaced by their formatted form, even when the whole check then fails.
                boolean isValid = true;
                for (int i = 0; i < fragment.answers.size(); i++) {
                    AnswerList answerList = fragment.answers.valueAt(i);
                    if (answerList.getAnswer() == null || answerList.getAnswer().trim().isEmpty()) {
                        isValid = false;
                        break;
                    } else {
                        if (answerList.getAnswerType() == AnswerType.TYPE_IN) {
                            answerList.setAnswer(AnswerFormatter.formatAnswer(answerList.getAnswer()));
                            fragment.answers.setValueAt(i, answerList);
                        }
                    }
                }

                if (isValid) {
                    submitAnswers();
                } else {
                    // Every blank answer gets the required-field error and requests focus in turn,
                    // so focus ends on the last blank one. For example, with blanks at 0 and 2,
                    // field 2 ends up focused.
                    for (int i = 0; i < fragment.answers.size(); i++) {
                        if (fragment.answers.get(i).getAnswer() == null ||
                                fragment.answers.get(i).getAnswer().trim().isEmpty()) {
                            fragment.answerViews.get(i).setError(fragment.getResources()
                                    .getString(R.string.com_pelvinex_checkout_step_up_required_field));
                            fragment.answerViews.get(i).requestFocus();
                        }
                    }
                }
            }
            // Returning false leaves the editor's default handling of the action in place, even
            // after a submit.
            return false;
        }

        /**
         * Private method that sumbits the user's answers
         */
        private void submitAnswers() {
            // The server error is hidden and the loader shown before the request starts; the
            // question text is empty when there is no question view.
            AnalyticsTracker.clearTracker();
            AnalyticsEvent submitEvent = AnalyticsEvent.SUBMIT_ANSWERS;
            fragment.hideServerError();
            VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
            String question = "";
            if (fragment.questionView != null) {
                question = fragment.questionView.getText().toString();
            }
            ChallengeManager.getInstance().submitAnswers(
                    VisaActivity.getInstance(), question, fragment.answers);
        }
    }

    /**
     * Respond to the continue event button click
     *
     */
    protected class ContinueClickListener implements View.OnClickListener {
        StepUpFragment fragment;

        ContinueClickListener(StepUpFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view) {
            // A tap is logged with the current flow type before validation, so every press is
            // recorded whether or not the answers are complete.
            LogReporter.getInstance();
            LogReporter.sendLog(
                    AnalyticsBuilder.build(new AnalyticsBuilder.AnalyticsBuilderStep()
                            .with(AnalyticsField.CONTINUE)
                            .with(AnalyticsScreen.STEP_UP)
                            .with(AnalyticsAction.TAP)
                            .with(fragment.visaFlow)));
            // basic validation
            boolean isValid = true;
            // Same rules as the done-key check: the first blank answer stops the loop, and TYPE_IN
            // answers before it are formatted in place.
            for (int i = 0; i < answers.size(); i++) {
                AnswerList answerList = answers.valueAt(i);
                if (answerList.getAnswer() == null || answerList.getAnswer().trim().isEmpty()) {
                    isValid = false;
                    break;
                } else {
                    if (answerList.getAnswerType() == AnswerType.TYPE_IN) {
                        answerList.setAnswer(AnswerFormatter.formatAnswer(answerList.getAnswer()));
                        answers.setValueAt(i, answerList);
                    }
                }
            }
            if (isValid) {

                AnalyticsTracker.clearTracker();
                AnalyticsEvent submitEvent = AnalyticsEvent.SUBMIT_ANSWERS;
                hideServerError();
                VisaActivity.getInstance().setProgressBarLoaderVisibility(true);
                // The question is empty when no main question was shown; questionView is null in
                // that case.
                String question = "";
                if (fragment.questionView != null) {
                    question = fragment.questionView.getText().toString();
                }
                ChallengeManager.getInstance().submitAnswers(
                        VisaActivity.getInstance(), question, answers);

            } else {
                // Each blank answer gets the error and asks for focus in key order; this relies on
                // answerViews having an entry at every key.
                for (int i = 0; i < answers.size(); i++) {
                    if (answers.get(i).getAnswer() == null ||
                            answers.get(i).getAnswer().trim().isEmpty()) {
                        answerViews.get(i).setError(getResources().getString(R.string.com_pelvinex_checkout_step_up_required_field));
                        answerViews.get(i).requestFocus();
                    }
                }
            }
            // The submit action event is sent on every tap, after either the submit or the error
            // display.
            AnalyticsTracker.sendActionEventForFragment(FlowStates.ButtonEvent.SUBMIT, fragment.visaFlow);
        }
    }

    /**
     * Stores the typed answer; a complete expiry date is stored as year followed by month.
     *
     */
    protected class AnswerTextWatcher implements TextWatcher {

        private ClearableEditText editText;
        private int index;
        StepUpFragment fragment;

        AnswerTextWatcher(int index, ClearableEditText editText) {
            this.index = index;
            this.editText = editText;
            this.fragment = StepUpFragment.this;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a full 5-character entry of a TYPE_DATE_IN answer is parsed; shorter partial
            // dates and all other types are stored exactly as typed.
            if (s.length() == 5
                    && ChallengeManager.getInstance().getAnswerType(index) == AnswerType.TYPE_DATE_IN) {
                ExpirationDate expirationDate = CheckoutTextUtils
                        .parseExpirationDate(editText.getText().toString());
                fragment.answers.get(index).setAnswer(
                        expirationDate.getYear()
                                + expirationDate.getMonth());
            } else {
                fragment.answers.get(index).setAnswer(editText.getText().toString());
            }
        }
    }

    /**
     * Writes the whole text of the single free-text field into answers key 0 after every edit;
     * that key is created in the single-field path of onCreateView.
     */
    protected class SingleAnswerTextWatcher implements TextWatcher {
        private ClearableEditText editText;
        StepUpFragment fragment;

        SingleAnswerTextWatcher(ClearableEditText editText) {
            this.editText = editText;
            this.fragment = StepUpFragment.this;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            fragment.answers.get(0).setAnswer(editText.getText().toString());
        }
    }

    /**
     * Trims the single answer on focus change and shows or hides its hint label.
     *
     */
    protected class SingleAnswerFocusListener extends FocusListener {
        private ClearableEditText editText;
        StepUpFragment fragment;
        private TextView hintView;

        SingleAnswerFocusListener(ClearableEditText editText, TextView hintView) {
            this.editText = editText;
            this.fragment = StepUpFragment.this;
            this.hintView = hintView;
        }

        @Override
        public void onFieldFocusChanged(View view, boolean focused) {

            // Trimming and writing back fires SingleAnswerTextWatcher, so answers key 0 also holds
            // the trimmed text.
            fragment.formattedText = CheckoutTextUtils.getTrimmedText(
                    editText);
            editText.setText(fragment.formattedText);
            boolean isInvalid = TextUtils.isEmpty(fragment.formattedText);
            // The label always uses the generic answer hint resource, because the single field has
            // no sub question label.
            applyHintLabel(editText, hintView,
                    R.string.com_pelvinex_checkout_step_up_answer_hint, 0,
                    focused);

        }
    }

    /**
     * Assigned in the static initializer at the end of the class and read only through
     * decodeString and the key lookups that index it.
     */
    private static final byte[] KEY_BYTES;

    /**
     * Read by EditorActionListener's loop, which steps through it from index 4.
     */
    private static final byte[] EDITOR_ACTION_BYTES =
            {44, -57, -59, -16, 38, -6, -14, -74, 75, -3, -18, 9, -5, -19, -6};

    // rebuilds an encoded string from KEY_BYTES
    private static String decodeString(int lengthSeed, int startValue, int offset) {
       // Output length is 2*lengthSeed+11; for example, a seed of 2 gives 15 bytes. The first byte
       // is startValue+62, and each following byte adds KEY_BYTES[position]+2, with position
       // starting at offset+5. Only the low 8 bits of each value are kept. The read positions run
       // up to offset+length+3, so offset+length must not exceed 36 for the 40-entry table. new
       // String(bytes, 0) maps each byte to one char with a zero high byte.
       byte[] byteArray = KEY_BYTES;

        int index = -1;
        int value = startValue + 62;
        int length = (2 * lengthSeed) + 11;
        int position = offset + 4;
        byte result[] = new byte[length];
        int last = length - 1;
        do {
            index++;
            result[index] = (byte) value;
            if (index == last)
                return new String(result, 0);
            position++;
            value = value + byteArray[position] + 2;
        } while (true);
    }


    static {
       // Runs at class initialization; this 40-entry table must exist before newInstance or
       // onCreateView call decodeString.
       KEY_BYTES = (new byte[] {125, 113, 106, -64, 47, -3, -45, 45, -15, -6, 17, -17, -17, 17, -6, 16, -13, 22,
                -12, 4, -3, -23, 8, 3, -10, 4, -13, 17, -17, 11, -16, 11, 2, -19, 11, -47, 43, -2, -5, 1 });
    }
}
