/*
 * An immutable value holding a name, two bounds, a percent and a count. equals, hashCode and
 * toString all use these same five fields.
 */
package app.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Objects;

public final class RangeBucket {
  public final String name;
  public final double minBound;
  public final double maxBound;
  public final double percent;
  public final int count;

    public RangeBucket(@NonNull String name, double minBound, double maxBound, double percent, int count) {
        super();
        this.name = name;
        this.minBound = minBound;
        this.maxBound = maxBound;
        this.percent = percent;
        this.count = count;
    }

    @Override
    public boolean equals ( Object other){
        if (!(other instanceof RangeBucket)) {
            return false;
        } else {
            RangeBucket that = (RangeBucket) other;
            // percent is compared with Double.compare, so two NaN percents count as equal while
            // 0.0 and -0.0 differ, in line with how the boxed value hashes.
            return Objects.equal(this.name, that.name) && this.maxBound == that.maxBound && this.minBound == that.minBound && this.count == that.count && Double.compare(this.percent, that.percent) == 0;
        }
    }


    @Override
    public int hashCode () {
        // The doubles and the int are boxed and hashed together in this order.
        return Objects.hashCode(this.name, this.maxBound, this.minBound, this.percent, this.count);
    }

    @NonNull
    @Override
    public String toString () {
        return Objects.toStringHelper(this)
                .add("name", this.name)
                .add("minBound", this.minBound)
                .add("maxBound", this.maxBound)
                .add("percent", this.percent)
                .add("count", this.count)
                .toString();
    }

}
