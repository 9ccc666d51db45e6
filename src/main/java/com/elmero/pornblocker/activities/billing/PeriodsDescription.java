/*
 * Turns a subscription period code from the billing library into a localised suffix and a length
 * in months. The constructor builds the four known entries from string resources, and
 * getPeriodDescription looks one up by its code.
 */
package com.elmero.pornblocker.activities.billing;

import android.content.Context;

import com.elmero.pornblocker.R;

import java.util.ArrayList;
import java.util.List;

public class PeriodsDescription {

    private List<Period> periodsDescription = new ArrayList<>();

    PeriodsDescription(Context context){
        // Each suffix starts with "/" so that it can follow a price directly, and months holds the
        // length, e.g. 3 for P3M.
        periodsDescription.add(new Period("P1M", "/" + context.getString(R.string.one_month_subscription), 1));
        periodsDescription.add(new Period("P3M", "/" + context.getString(R.string.three_month_subscription), 3));
        periodsDescription.add(new Period("P6M", "/" + context.getString(R.string.six_month_subscription), 6));
        periodsDescription.add(new Period("P1Y", "/" + context.getString(R.string.year_subscription), 12));
    }

    /**
     * Needs an exact, case-sensitive match on the code. Any other code, such as P1W, gives null,
     * which callers must handle.
     */
    public Period getPeriodDescription(String gPeriod){
        for (Period period:periodsDescription) {
            if(period.getGPeriod().equals(gPeriod)){
                return period;
            }
        }

        return null;
    }

    public class Period{
        int months;
        String gPeriod;
        String description;

        public Period(String gPeriod, String description, int months){
            this.gPeriod = gPeriod;
            this.description = description;
            this.months = months;
        }

        /**
         * Leaves gPeriod null, so such a Period must not go into periodsDescription; the equals
         * call in getPeriodDescription would then throw.
         */
        public Period(String description, int months){
            this.description = description;
            this.months = months;
        }

        public String getGPeriod() {
            return gPeriod;
        }

        public String getDescription() {
            return description;
        }

        public int getMonths() {
            return months;
        }
    }
}
