/*
 * Shows the tests passed in through the launching intent as a list of word buttons, and lets the
 * user replay each one or email a summary. onStart reads the list from the intent, and resetLayout
 * rebuilds one button per test through createTestButton, tagging each button with its index in the
 * list. onClick serves the word buttons, using that tag to find the test and play its sound, and
 * also the close and email buttons. emailReview turns the same list into an HTML message. The list
 * field is shared by all of these and stays null until onStart runs.
 */
package com.quanetia.pinyintrainer.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quanetia.pinyintrainer.BuildConfig;
import com.quanetia.pinyintrainer.R;
import com.quanetia.pinyintrainer.model.TCPinyinTest;
import com.quanetia.pinyintrainer.utils.TCMediaUtils;
import com.quanetia.shared.appgallery.TCAppGalleryActivity;

import java.util.ArrayList;

public class TCReviewActivity extends Activity implements View.OnClickListener {

    
    private static final String LOG_TAG = "TCReviewActivity";
    
    /**
     * Intent extra key whose value must be a parcelable ArrayList of TCPinyinTest, read back in
     * onStart.
     */
    public static final String EXTRA_PINYIN_TESTS_ARRAYLIST = "pinyin-tests";
    
    /**
     * Margin in pixels applied on all four sides of each word button.
     */
    private static final int buttonMargins = 2;
    
    private LinearLayout reviewLayout;
    
    /**
     * Null until onStart reads the intent, and still null if the extra is absent; resetLayout then
     * only clears, and emailReview does nothing.
     */
    private ArrayList<TCPinyinTest> reviewTests = null;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        setContentView( R.layout.review_activity );
        reviewLayout = (LinearLayout) findViewById( R.id.review_activity_layout );
        
        // register click listeners on buttons
        findViewById( R.id.button_close_review ).setOnClickListener( this );
        findViewById( R.id.button_email_review ).setOnClickListener( this );

    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        
        Intent intent = this.getIntent();
        // Read on every start, not only in onCreate, so coming back to the activity rebuilds the
        // buttons from the intent's list.
        reviewTests = intent.getParcelableArrayListExtra( EXTRA_PINYIN_TESTS_ARRAYLIST );
        
        resetLayout();
        
    }
    
    private void resetLayout() {
        
        // Clearing first keeps repeated starts from stacking a second set of buttons.
        reviewLayout.removeAllViews();
        
        // With no list the method stops here, so the empty label keeps whatever visibility the
        // layout gave it.
        if ( reviewTests == null )
            return;
        
        LayoutInflater inflater = LayoutInflater.from(this);
        
        int index = 0;
        for ( TCPinyinTest test : reviewTests ) {

            // The index becomes the button's tag, which onClick uses as the position in
            // reviewTests, so buttons must be created in list order.
            ToggleButton wordButton = createTestButton( test, inflater, index, this );

            reviewLayout.addView(wordButton);
            
            index++;
            
        }
        
        // re-set title
        if ( index > 0 )
            setTitle( R.string.review_activity_title );
        
        // show the empty label?
        TextView emptyLabel = (TextView) findViewById( R.id.review_empty_label );
        // The label shows only when a list was present but held no tests.
        if ( index == 0 )
            emptyLabel.setVisibility( View.VISIBLE );
        else
            emptyLabel.setVisibility( View.GONE );
        
    }
    
    /**
     * Builds one word button: a badge on the left, the words joined with spaces, and for a failed
     * test the result notes in a pale red suffix. Every other result, including none, gets the
     * right badge.
     */
    private ToggleButton createTestButton( TCPinyinTest test, LayoutInflater inflater, int buttonTag, View.OnClickListener onClickListener ) {
        
        String resultNotes = null;
        
        // Inflated without a parent, so the layout params set just below are the ones that take
        // effect.
        ToggleButton wordButton = (ToggleButton) inflater.inflate( R.layout.pinyin_word_button, null );
        
        // Height 0 with weight 1.0 lets the parent's weights size the buttons, giving each the
        // same share.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                0,
                1.0f );
        buttonParams.setMargins( buttonMargins, buttonMargins, buttonMargins, buttonMargins );
        wordButton.setLayoutParams( buttonParams );
        
        if ( test.getResult() != TCPinyinTest.RESULT_FAILED )
            wordButton.setCompoundDrawablesWithIntrinsicBounds( R.drawable.badge_right, 0, 0, 0 );
        else {
            wordButton.setCompoundDrawablesWithIntrinsicBounds( R.drawable.badge_wrong, 0, 0, 0 );
            // Only failed tests bring notes into the label.
            resultNotes = test.getResultNotes();
        }
        
        wordButton.setTag( Integer.valueOf( buttonTag ) );
        
        SpannableString spannableString = null;
        StringBuilder all = new StringBuilder();
        
        boolean isFirst = true;
        // Joins the words with single spaces, so words a and b give "a b".
        for ( String word : test.getPinyinWords() ) {
            if ( !isFirst )
                all.append( " " );
            else
                isFirst = false;
            all.append( word );
        }
        
        if ( resultNotes != null ) {
            all.append( " (✘ " );
            all.append( resultNotes );
            all.append( ")" );
            spannableString = new SpannableString( all );
            // The span starts four characters before the notes, which skips the leading space of "
            // (✘ " and colours from the bracket on. For example, words "ni hao" (6 characters) and
            // notes "ni2" give "ni hao (✘ ni2)" of length 14, so the span runs from 14 - 3 - 4 =
            // 7, the '(', to the end.
            spannableString.setSpan( new ForegroundColorSpan( Color.argb( 255, 0xFF, 0xC8, 0xC8) ),
                    all.length() - resultNotes.length() - 4, all.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            // Text, on-text and off-text are identical, so checking the toggle never changes its
            // label.
            wordButton.setText( spannableString );
            wordButton.setTextOn( spannableString );
            wordButton.setTextOff( spannableString );
        } else {
            wordButton.setText( all.toString() );
            wordButton.setTextOn( all.toString() );
            wordButton.setTextOff( all.toString() );
        }
        
        wordButton.setOnClickListener( onClickListener );
        
        return wordButton;
        
    }
    
    @Override
    public void onClick( View v ) {
        
        // Any ToggleButton is taken as a word button and must carry an Integer tag; the close and
        // email buttons reach the switch below only if they are not ToggleButtons.
        if ( v instanceof ToggleButton ) {
            
            int buttonTag = ((Integer) v.getTag()).intValue();
            TCPinyinTest test = reviewTests.get( buttonTag );
            
            // play sound
            try {
                
                // The test's sound is an asset path. A failure opening or playing it is only
                // logged, and the button is then unchecked either way, so it behaves as a plain
                // push button.
                TCMediaUtils.playAudioFromAssetFileDescriptor( this.getAssets().openFd( test.getSound() ) );
                
            } catch ( Exception e ) {
                Log.e( LOG_TAG, "<< AUDIO (" + test.getSound() + ") FAILED: " + e + ">>" );
                e.printStackTrace();
            }
            
            ((ToggleButton) v).setChecked( false );
            
            return;
            
        }
        
        switch ( v.getId() ) {
            case R.id.button_close_review: {
                this.finish();
                break;
            }
            case R.id.button_email_review: {
                emailReview();
                break;
            }
        }

    }
    
    /**
     * Sends an HTML summary through ACTION_SEND. Tests with no result are left out, passed ones
     * are reported as right, and any other result as wrong. Html.fromHtml turns the markup into styled
     * text for EXTRA_TEXT.
     */
    private void emailReview() {
        
        if ( reviewTests == null)
            return;
        
        Intent emailIntent = new Intent( Intent.ACTION_SEND );
        emailIntent.setType( "text/html" );
        emailIntent.putExtra( Intent.EXTRA_SUBJECT, this.getString( R.string.app_name ) );
        
        StringBuilder html = new StringBuilder();
        html.append( "<html><body>" );
        html.append( "<center>" );
        
        html.append( "<p>" );
        // The heading links the app name to its store page, built from the package name and the
        // build variant.
        html.append( String.format(
                "<h2><a href='%s'>%s</a></h2>",
                TCAppGalleryActivity.getAppStoreLink( this.getPackageName(), BuildConfig.VARIANT ),
                this.getString( R.string.app_name ) ) );
        html.append( "</p>" );
        
        html.append( "<table>" );
        
        for ( TCPinyinTest test : reviewTests ) {
            
            // a test with no result was not answered
            if ( test.getResult() == TCPinyinTest.RESULT_NONE )
                continue;
            
            boolean correct = (test.getResult() == TCPinyinTest.RESULT_PASSED);
            
            // generate link
            html.append( "<p>" );
            // The href quotes the words as a search phrase. %%22 in the format becomes a literal
            // %22, and the words are joined by %20, while the visible text joins them with spaces.
            // For example, words a and b give searchWord=%22a%20b%22 and the text "a b".
            html.append(
                    String.format(
                            "<a href='http://www.trainchinese.com/v2/search.php?searchWord=%%22%s%%22'>%s</a>" +
                                    " — %s",
                                    TextUtils.join( "%20", test.getPinyinWords() ),
                                    TextUtils.join( " ", test.getPinyinWords() ),
                                    this.getString( correct ? R.string.review_right : R.string.review_wrong ) ) );
            html.append( "</p>" );
            
        }
        
        html.append( "</body></html>" );
        
        emailIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( html.toString() ) );
        
        try {
            // The chooser lets the user pick any app that handles the send; if none can be
            // started, a toast reports it instead of the exception escaping.
            startActivity(Intent.createChooser(emailIntent, this.getString( R.string.email_review ) ) );
        } catch ( ActivityNotFoundException ex ) {
            Toast.makeText( this, R.string.email_failed, Toast.LENGTH_SHORT ).show();
        }
        
    }
    
}
