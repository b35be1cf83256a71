/*
 * Lets the user choose when a transit trip happens (leave now, depart at, or arrive by a chosen
 * day and time) and writes that choice into a shared Navigation.RouteSpec before moving on to
 * NavDestinationsPanel. The constructor stacks a heading, a three-option radio group, a
 * DateTimePickerView and a Continue button in a scrolling vertical layout. activate copies the
 * spec's type and time into the controls through set, which also hides the picker for leave now.
 * The radio listener runs set again, and picking a time while leave now is selected switches the
 * radio to depart at. DateTimePickerView holds a value as local midnight plus an offset and shows
 * it in a day spinner and a half-hour spinner.
 */
package com.cynetor.stadium.ui.navigation;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.cynetor.vncore.data.Navigation;
import com.cynetor.vncore.ui.controls.RadioGroupButtonsView;
import com.cynetor.vncore.ui.controls.RoundedRectControl;
import com.cynetor.vncore.ui.controls.RoundedTextButtonControl;
import com.cynetor.vncore.ui.controls.SpinnerControl;
import com.cynetor.vncore.ui.core.BaseView;
import com.cynetor.vncore.ui.core.ListItem;
import com.cynetor.vncore.utils.Font;
import com.cynetor.vncore.utils.Screen;
import com.cynetor.vncore.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NavTransitTimesPanel extends NavPanel
{

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Listeners & Notifications

    // Continue
    protected View.OnClickListener m_ContinueClickListenet = new View.OnClickListener()
    {
        @Override
        public void onClick ( View view )
        {
            // Only depart at and arrive by keep the picked time; any other selection, including
            // leave now at position 0, is saved as depart at the current time, so leave now still
            // puts a real time into the spec.
            int newType = m_TypePicker.getSelected();
            // 1 = depart at, 2 = arrive by
            if ( newType == Navigation.Transit.Time.Type.DepartAt || newType == Navigation.Transit.Time.Type.ArriveBy )
            {
                m_RouteSpec.setTransiteTimeType(    newType                     );
                m_RouteSpec.setTransiteTime(        m_DatePicker.getValue()     );
            }
            else
                {
                m_RouteSpec.setTransiteTimeType(Navigation.Transit.Time.Type.DepartAt);
                m_RouteSpec.setTransiteTime(new Date().getTime());
            }

            // The same RouteSpec object is passed on, so later panels see the type and time set
            // here.
            pushContentPanel(new NavDestinationsPanel(getContext(), m_RouteSpec));
        }
    };

    // Type radio group
    protected RadioGroupButtonsView.Listener m_TypeListener = new RadioGroupButtonsView.Listener()
    {
        // Re-applies the selection with the picker's current value, which shows or hides the
        // picker to match.
        @Override
        public void onChanged ( RadioGroupButtonsView pickerView )
        {
            set(pickerView.getSelected());
        }
    };

    // Date picker
    protected DateTimePickerView.Listener m_DateListener = new DateTimePickerView.Listener()
    {
        @Override
        public void onChanged ( DateTimePickerView pickerView )
        {
            // switch from "leave now" to "depart at" once a time is picked
            if ( m_TypePicker.getSelected() == 0 )
            {
                m_TypePicker.setSelected( 1 );
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Views & Layouts

    protected ScrollView m_ContentScrollView = new ScrollView(getContext());

    // Layout
    protected LinearLayout m_ContentLayoutView = new LinearLayout(getContext());

    // Type picker
    protected RadioGroupButtonsView m_TypePicker;

    // TimePicker
    protected DateTimePickerView m_DatePicker;

    // Member vars
    protected Navigation.RouteSpec m_RouteSpec;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors

    public NavTransitTimesPanel ( Context context )
    {
        // The scroll view and layout fields are already built here, because field initializers run
        // right after this super call and before the rest of the body.
        super(context);

        // create layout
        m_ContentLayoutView.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
        m_ContentLayoutView.setOrientation( LinearLayout.VERTICAL );
        m_ContentLayoutView.setPadding( Screen.ddpX(20), 0, Screen.ddpX(20), 0 );
        m_ContentLayoutView.setBackgroundColor(m_BackgroundColor);

        //add layout to scrollview and scrollview to content
        m_ContentScrollView.addView(m_ContentLayoutView);
        // m_ContentLayer comes from NavPanel; the scroll view is the only child added to it here,
        // and doLayoutContent sizes it.
        m_ContentLayer.addView(m_ContentScrollView);

        // heading
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 50));
        // The radio labels' positions are the values that getSelected returns and the listeners
        // test: position 0 is leave now, and position 1 is the one the date listener switches to.
        Utils.Label.create(m_ContentLayoutView, "Select Time", 24, 0xFF191919, Font.Style.Book);
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        // type picker (add & setup listener)
        m_ContentLayoutView.addView(m_TypePicker = new RadioGroupButtonsView(getContext(), new String[]{"Leave Now","Depart At","Arrive By"}, m_TypeListener ) );
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 15));

        // time picker (add & setup listener)
        m_ContentLayoutView.addView(m_DatePicker = new DateTimePickerView(getContext(), m_DateListener));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 25));

        // continue
        m_ContentLayoutView.addView(new RoundedTextButtonControl(getContext(), "Continue", 24, 0xFFFFFFFF, 0xFF0180B3, m_ContinueClickListenet ));
        m_ContentLayoutView.addView(new ListItem.Spacing(getContext(), 35));

    } // ( Context )

    public NavTransitTimesPanel ( Context context, Navigation.RouteSpec spec )
    {
        // The spec must be supplied before activation, since activate and the Continue listener
        // both dereference m_RouteSpec.
        this (context);

        // save
        m_RouteSpec = spec;

    } // ( Context, RouteSpec )

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // View methods

    @Override
    protected void doLayoutContent ( int x, int y, int w, int h )
    {
        super.doLayoutContent ( x, y, w, h );

        // The scroll view is placed at 0,0 with size w by h; x and y are not used.
        int t = 0, l = 0;

        // layout container
        m_ContentScrollView.layout(
                l,
                t,
                l + w,
                t + h
        );

        // maximize width
        m_ContentLayoutView.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                0
        );
        // Width is forced to w and height is left UNSPECIFIED (spec 0), so the layout takes its
        // full content height, which the scroll view can scroll when it is taller than h.
        m_ContentLayoutView.layout(
                (0),
                (0),
                (w),
                (m_ContentLayoutView.getMeasuredHeight())
        );

    } // doLayoutContent ( int, int, int, int )

    @Override
    public void activate ( )
    {
        super.activate();

        // Reloads type and time from the spec on every activation, so returning to this panel
        // shows what the spec currently holds.
        set ( m_RouteSpec.getTransiteTimeType(), m_RouteSpec.getTransiteTime() );

    }

    @Override
    public void deactivate()
    {
        super.deactivate();
    }

    public void set ( int type )
    {
        // Keeps whatever time the picker already holds.
        set ( type, m_DatePicker.getValue() );
    }

    public void set ( int type, long date )
    {
        m_TypePicker.setSelected(type);

        // For leave now the picker is reset to the current time and made INVISIBLE, which keeps
        // its space in the layout so the Continue button does not shift.
        if ( type == Navigation.Transit.Time.Type.DepartAt || type == Navigation.Transit.Time.Type.ArriveBy )
        {
            m_DatePicker.setValue(date);
            m_DatePicker.setVisibility(View.VISIBLE);
        }
        else
        {
            m_DatePicker.setValue(new Date().getTime());
            m_DatePicker.setVisibility(View.INVISIBLE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // DateTimePickerView

    static protected class DateTimePickerView extends BaseView
    {

        // Date picker
        static public class Listener
        {
            /**
             * No-op by default; the panel passes a subclass that overrides it.
             */
            public void onChanged ( DateTimePickerView pickerView )
            {
            }
        }

        /**
         * Spinner item pairing a label with a millisecond value; ArrayAdapter displays toString,
         * so Title is the text the user sees.
         */
        protected static class Entry
        {

            protected String Title;
            protected long   Value;

            Entry ( String title, long value )
            {
                Title = title;
                Value = value;
            }

            @Override
            public String toString()
            {
                return Title;
            }

        }

        /**
         * 1,800,000 ms; buildTimeEntries steps by it and updateValue rounds down to it.
         */
        static protected final long m_TimeStep = 30 * 60 * 1000; // 30min

        protected ArrayList<Entry>            m_DateEntries;
        protected ArrayList<Entry>            m_TimeEntries;
        protected Spinner                     m_DateSpinner;
        protected Spinner                     m_TimeSpinner;
        /**
         * Local midnight of the chosen day in epoch ms; 0 until setValue or a date selection sets
         * it.
         */
        protected long                        m_Date;
        /**
         * Offset from m_Date in ms; getValue returns the sum of the two.
         */
        protected long                        m_Time;

        protected Listener m_Listener;

        protected AdapterView.OnItemSelectedListener m_DateListner = new AdapterView.OnItemSelectedListener()
        {

                @Override
                public void onItemSelected ( AdapterView<?> adapter, View view, int position, long id )
                {
                    // Positions out of range are ignored, and the listener is told only when the
                    // day really changes, so choosing the same entry again raises no callback.
                    if ( position >= 0 && position < m_DateEntries.size() )
                    {
                        long date = m_DateEntries.get(position).Value;
                        if ( m_Date != date )
                        {
                            m_Date = date;
                            if ( m_Listener != null )
                            {
                                m_Listener.onChanged( DateTimePickerView.this );
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected( AdapterView<?> parentView )
                {
                    // do nothing
                }

        };

        protected AdapterView.OnItemSelectedListener m_TimeListner = new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected ( AdapterView<?> adapter, View view, int position, long id )
            {
                // Same rules as the date listener, applied to the half-hour offset.
                if ( position >= 0 && position < m_TimeEntries.size() )
                {
                    long time = m_TimeEntries.get(position).Value;
                    if ( m_Time != time )
                    {
                        m_Time = time;
                        if ( m_Listener != null )
                        {
                            m_Listener.onChanged( DateTimePickerView.this );
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected ( AdapterView<?> parentView )
            {
                // do nothing
            }

        };

        /**
         * When present, doLayout stretches it over the whole view and insets the spinners by 5
         * scaled units on each side.
         */
        RoundedRectControl m_BackPanel = null;



        public DateTimePickerView ( Context context )
        {
            super(context);

            // date spinner
            ArrayAdapter<Entry> dateAdapter = new ArrayAdapter<Entry>( getContext(), android.R.layout.simple_spinner_item, m_DateEntries = buildDateEntries() );
            dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addView(m_DateSpinner = new SpinnerControl( getContext(), m_DateListner ) );
            m_DateSpinner.setAdapter(dateAdapter);

            // build time entries
            m_TimeEntries = buildTimeEntries();
            ArrayAdapter<Entry> timeAdapter = new ArrayAdapter<Entry>( getContext(), android.R.layout.simple_spinner_item, m_TimeEntries );
            timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // time spinner
            addView(m_TimeSpinner = new SpinnerControl( getContext(), m_TimeListner ) );
            m_TimeSpinner.setAdapter(timeAdapter);

        } // ( Context )

        public DateTimePickerView ( Context context, Listener listener )
        {
            // The spinners are built first and the listener is stored afterwards.
            this (context);

            // save listener
            setListener(listener);

        } // ( Context, Listener )

        @Override
        protected void onMeasure ( int wSpec, int hSpec )
        {
            // set our size
            int w = View.MeasureSpec.getSize(wSpec);
            setMeasuredDimension( w, Screen.ddpY(Utils.AppView.getViewHeight ( 60 )) );

        } // onMeasure ( int, int )

        @Override
        protected void doLayout ( int w, int h )
        {
            int y = 0, x = 0;

            // back 
            if ( m_BackPanel != null )
            {
                m_BackPanel.layout( x, y, x + w, y + h );

                // foreground visible view ofst
                x += Screen.ddpX(5);
                // Clamped at 0 so a view narrower than the two insets gets no negative size.
                w  = Math.max( w - ( Screen.ddpX(5) * 2 ), 0 );

                // foreground visible view ofst
                y += Screen.ddpY(5);
                h  = Math.max( h - ( Screen.ddpY(5) * 2 ), 0 );

            } // back panel is hidden ( no layout required )

            // gutter
            int g = Screen.ddpX(3);

            // sub width
            int w2 = Math.max(w - g, 0) / 2;

            // measure
            m_DateSpinner.measure( View.MeasureSpec.makeMeasureSpec(w2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY) );
            // Each spinner gets half of the width left after the gutter, rounded down: w 300 and
            // gutter 3 give w2 = 148, so the date spinner spans 0 to 148 and the time spinner 151
            // to 299.
            m_TimeSpinner.measure( View.MeasureSpec.makeMeasureSpec(w2, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY) );

            // left side
            m_DateSpinner.layout( x, y, x + w2, y + h );

            // follow up
            x += w2 + g;

            // right side
            m_TimeSpinner.layout( x, y, x + w2, y + h );

        } // doLayout ( int, int )

        public long getValue ( )
        {
            // Epoch ms of the chosen moment: midnight of the day plus the offset.
            return m_Date + m_Time;
        }
        public void setValue ( long value )
        {
            // An unchanged value leaves both fields and both spinners as they are.
            if ( getValue() != value )
            {

                // calendar
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime( new Date(value) );

                // date
                GregorianCalendar calDate = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
                // Example: a value at 14:45 local time gives m_Date at that day's midnight and
                // m_Time of 53,100,000 ms; the max keeps m_Time from going negative.
                m_Date = calDate.getTime().getTime();

                // keep time
                m_Time = Math.max(cal.getTime().getTime() - m_Date, 0);

                // update now
                updateValue();

            } // anything changed

        } // setValue ( long )
        protected void updateValue ( )
        {

            // find date entry
            int iDate = getDateEntryIndex( m_Date );
            // A past day maps to Today (index 0), because Today's midnight is not below it; a day
            // beyond the list maps to the last entry, seven days ahead.
            if ( iDate < 0 ) iDate = m_DateEntries.size() - 1;
            m_Date = m_DateEntries.get(iDate).Value;
            // The index is the first date entry at or after m_Date, or the last entry, without
            // animation. m_Date follows the selected entry.
            m_DateSpinner.setSelection(iDate, false);

            // find time entry
            int iTime = getTimeEntryIndex( ( m_Time / m_TimeStep ) * m_TimeStep );
            // The offset is rounded down to a half hour only for the spinner: 53,100,000 ms
            // becomes 52,200,000, entry 29 (14:30), while m_Time itself keeps the 14:45 offset.
            m_TimeSpinner.setSelection(iTime, false);

        } // updateValue ( )

        public Listener getListener ()
        {
            return m_Listener;
        }
        public void setListener ( Listener listener )
        {
            // keep
            m_Listener = listener;
        }

        /**
         * Builds 8 entries, today through seven days ahead, each at local midnight. All are
         * computed from one reading of the clock, so the list stays fixed for the life of the
         * view. Calendar.add carries over month and year boundaries.
         */
        protected ArrayList<Entry> buildDateEntries ( )
        {

            // return value
            ArrayList<Entry> entries = new ArrayList<Entry>();

            // now calendar
            GregorianCalendar now = new GregorianCalendar();

            // today
            GregorianCalendar today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
            entries.add( new Entry( "Today", today.getTime().getTime() ) );

            // tomorrow
            GregorianCalendar tomorrow = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
            tomorrow.add( Calendar.DATE, 1 );
            entries.add( new Entry( "Tomorrow", tomorrow.getTime().getTime() ) );

            // following days
            GregorianCalendar callendar;
            // Days 2 through 7 are labelled by formatDate with the pattern EEE MM/d.
            for ( int i = 2; i <= 7; i++ )
            {
                // re-calc
                callendar = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
                callendar.add( Calendar.DATE, i );
                entries.add( new Entry( formatDate( callendar.getTime().getTime()), callendar.getTime().getTime() ) );
            }

            // return final list
            return entries;

        } // buildDateEntries ( )
        /**
         * Linear scan over ascending values that returns the first entry at or above the argument,
         * or -1 when the argument is above every entry.
         */
        protected int getDateEntryIndex ( long value )
        {
            for (int i = 0; i < m_DateEntries.size(); i++)
            {
                if (value <= m_DateEntries.get(i).Value)
                {
                    return i;
                }
            }
            return -1;
        } // getDateEntryIndex ( long )

        /**
         * Same first-at-or-after rule over the time slots; -1 only for an offset above the last
         * slot at 23:30.
         */
        protected int getTimeEntryIndex ( long value )
        {
            for (int i = 0; i < m_TimeEntries.size(); i++)
            {
                if (value <= m_TimeEntries.get(i).Value)
                {
                    return i;
                }
            }
            return -1;
        } // getTimeEntryIndex ( long )

        /**
         * Produces 48 entries, from 0 to 84,600,000 ms (23:30), each labelled by formatTime.
         */
        protected ArrayList<Entry> buildTimeEntries ( )
        {

            // return value
            ArrayList<Entry> entries = new ArrayList<Entry>();

            // iterate all half-hour periods of the day
            for( long value = 0; value < ( 24 * 60 * 60 * 1000 ); value += m_TimeStep )
            {
                entries.add(
                        new Entry(
                                formatTime( value ),
                                value
                        )
                );
            }

            // return final list
            return entries;

        } // buildTimeEntries ( )

        protected static String formatDate ( long value )
        {
            return Utils.Str.formatDate( new Date(value), "EEE MM/d" );
        }
        /**
         * Turns an offset into hour and minute, sets them on a calendar for the current day and
         * formats that as h:mma in lower case. Example: 52,200,000 ms is 870 minutes, giving hour
         * 14 and minute 30. The modulo keeps offsets of a day or more within one day.
         */
        protected static String formatTime ( long value )
        {

            // precison
            long total_minutes = ( value / ( 60 * 1000 ) ) % ( 24 * 60);
            long hours         = total_minutes / 60;
            long minutes       = total_minutes - ( hours * 60 );

            // callendar
            GregorianCalendar callendar = new GregorianCalendar();
            callendar.set(Calendar.HOUR_OF_DAY, (int) hours);
            callendar.set(Calendar.MINUTE, (int) minutes);

            // format
            return Utils.Str.formatDate( callendar.getTime(), "h:mma"  ).toLowerCase();

        } // formatTime ( long )

    } // DateTimePickerView


}
