/*
 * Holds one immutable lunar placemark record: its id, name strings, origin, center point, lon/lat
 * bounding box, zoom, diameter, a text transform code, a link and an optional patronymicLon. An
 * instance is built either directly from field values or from a Parcel through CREATOR, and that
 * path reads fields in exactly the order writeToParcel writes them. equals and hashCode cover
 * every field, including id, approvalDate and link, which have no getters, so two records that
 * differ only there are still unequal.
 */
package app.dravaza.map;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public final class Placemark implements Parcelable {
	// Placemark fields
	private final int      id;
	@NonNull
	private final String   name;
	@NonNull
	private final String   cleanName;
	@NonNull
	private final String   approvalDate;
	@NonNull
	private final String   origin;
	/**
	 * Stored as a plain int; the moon_placemark table gives this column a default of 1 when a row
	 * omits it.
	 */
	private final int      textTransform;
	/**
	 * The moon_placemark table gives this column a default of 99 when a row omits it.
	 */
	private final float    zoom;
	private final float    diameter;
	private final float    centerLon;
	private final float    centerLat;
	@NonNull
	private final String   code;
	// Bounding box
	private final float    minLon;
	private final float    maxLon;
	private final float    minLat;
	private final float    maxLat;
	@NonNull
	private final String   link;
	/**
	 * The only nullable value, boxed as Float so an absent value stays distinct from 0f; it maps
	 * to the one nullable column, patronymic_lon.
	 */
	@Nullable
	private final Float    patronymicLon;

	// Fields constructor
	public Placemark(
			final int id,
			@NonNull final String name,
			@NonNull final String cleanName,
			@NonNull final String approvalDate,
			@NonNull final String origin,
			final int textTransform,
			final float zoom,
			final float diameter,
			final float centerLon,
			final float centerLat,
			@NonNull final String code,
			final float minLon,
			final float maxLon,
			final float minLat,
			final float maxLat,
			@NonNull final String link,
			@Nullable final Float patronymicLon)
			{
		super();

		this.id                  = id;
		this.name                = name;
		this.cleanName           = cleanName;
		this.approvalDate        = approvalDate;
		this.origin              = origin;
		this.textTransform       = textTransform;
		this.zoom                = zoom;
		this.diameter            = diameter;
		this.centerLon           = centerLon;
		this.centerLat           = centerLat;
		this.code                = code;
		this.minLon              = minLon;
		this.maxLon              = maxLon;
		this.minLat              = minLat;
		this.maxLat              = maxLat;
		this.link                = link;
		this.patronymicLon        = patronymicLon;
	}

	// Getters
	public float getCenterLat()
	{
		return centerLat;
	}

	public float getCenterLon()
	{
		return centerLon;
	}

	public String getCleanName()
	{
		return cleanName;
	}

	public String getCode()
	{
		return code;
	}

	public float getDiameter()
	{
		return diameter;
	}

	public float getMaxLat()
	{
		return maxLat;
	}

	public float getMaxLon()
	{
		return maxLon;
	}

	public float getMinLat()
	{
		return minLat;
	}

	public float getMinLon()
	{
		return minLon;
	}

	public String getName()
	{
		return name;
	}

	public String getOrigin()
	{
		return origin;
	}

	/**
	 * May return null, so callers must check before unboxing to float or they get a
	 * NullPointerException.
	 */
	public Float getPatronymicLon()
	{
		return patronymicLon;
	}

	public int getTextTransform()
	{
		return textTransform;
	}

	public float getZoom()
	{
		return zoom;
	}

	// Parcelable
	@Override
	public int describeContents() {
		// Returns 0 because only primitives, strings and one boxed Float are written, and no file
		// descriptors.
		return 0;
	}

	/**
	 * The write order here is the contract for Placemark(Parcel): adding, removing or reordering a
	 * field means changing both methods together, or every later value is read into the wrong
	 * field.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(this.id);
		p.writeString(this.name);
		p.writeString(this.cleanName);
		p.writeString(this.approvalDate);
		p.writeString(this.origin);
		p.writeInt(this.textTransform);
		p.writeFloat(this.zoom);
		p.writeFloat(this.diameter);
		p.writeFloat(this.centerLon);
		p.writeFloat(this.centerLat);
		p.writeString(this.code);
		p.writeFloat(this.minLon);
		p.writeFloat(this.maxLon);
		p.writeFloat(this.minLat);
		p.writeFloat(this.maxLat);
		p.writeString(this.link);
		// writeValue stores a type tag before the value, so a null patronymicLon survives the
		// round trip, which writeFloat could not carry.
		p.writeValue(this.patronymicLon);
	}

	public Placemark(Parcel p) {
		this (
				p.readInt(),
				Objects.requireNonNull(p.readString()),
				Objects.requireNonNull(p.readString()),
				Objects.requireNonNull(p.readString()),
				Objects.requireNonNull(p.readString()),
				p.readInt(),
				p.readFloat(),
				p.readFloat(),
				p.readFloat(),
				p.readFloat(),
				Objects.requireNonNull(p.readString()),
				p.readFloat(),
				p.readFloat(),
				p.readFloat(),
				p.readFloat(),
				Objects.requireNonNull(p.readString()),
				toFloat(p.readValue(Float.class.getClassLoader()))
		);
	}

	// The parcelled value is a Float or null
	@Nullable
	private static Float toFloat(Object value) {
		// Anything other than a Float, including null, becomes null instead of raising a
		// ClassCastException.
		return (value instanceof Float) ? (Float) value : null;
	}

	/**
	 * Parcelable looks up a public static field with exactly the name CREATOR, so it must not be
	 * renamed.
	 */
	@SuppressWarnings("PublicField")
	public static final Creator<Placemark> CREATOR = new Creator<Placemark>() {
		@Override
		public Placemark createFromParcel(Parcel p) {
			return new Placemark(p);
		}

		@Override
		public Placemark[] newArray(int size) {
			// Returns an array whose slots are all null, for the caller to fill.
			return new Placemark[size];
		}
	};

	// equals(), hashCode(), toString()
	@Override
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	public boolean equals(@SuppressWarnings("ParameterHidesMemberVariable") Object obj) {
		// Compares field by field and returns false at the first mismatch; the instanceof check
		// also yields false for null.
		if (this == obj)
			return true;
		if (!(obj instanceof Placemark))
			return false;
		Placemark other = (Placemark)obj;
		if (this.id != other.id)
			return false;
		if (!this.name.equals(other.name))
			return false;
		if (!this.cleanName.equals(other.cleanName))
			return false;
		if (!this.approvalDate.equals(other.approvalDate))
			return false;
		if (!this.origin.equals(other.origin))
			return false;
		if (this.textTransform != other.textTransform)
			return false;
		// Float.compare is used instead of != so NaN equals NaN and 0.0f differs from -0.0f, which
		// keeps equals consistent with the floatToIntBits values in hashCode.
		if (Float.compare(this.zoom, other.zoom) != 0)
			return false;
		if (Float.compare(this.diameter, other.diameter) != 0)
			return false;
		if (Float.compare(this.centerLon, other.centerLon) != 0)
			return false;
		if (Float.compare(this.centerLat, other.centerLat) != 0)
			return false;
		if (!this.code.equals(other.code))
			return false;
		if (Float.compare(this.minLon, other.minLon) != 0)
			return false;
		if (Float.compare(this.maxLon, other.maxLon) != 0)
			return false;
		if (Float.compare(this.minLat, other.minLat) != 0)
			return false;
		if (Float.compare(this.maxLat, other.maxLat) != 0)
			return false;
		if (!this.link.equals(other.link))
			return false;
		// Two nulls are equal; otherwise Float.equals compares the bit patterns, the same way as
		// Float.compare above.
		if (this.patronymicLon == null)
		{
			if (other.patronymicLon != null)
				return false;
		}
		else if (!this.patronymicLon.equals(other.patronymicLon))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Folds each field in with the multiplier 31, in the same order equals checks them.
		// Overflow wraps silently, for example 31 * 100000000 exceeds Integer.MAX_VALUE and
		// becomes negative, which is harmless for a hash.
		int	result = this.id;
		result = 31 * result + this.name.hashCode();
		result = 31 * result + this.cleanName.hashCode();
		result = 31 * result + this.approvalDate.hashCode();
		result = 31 * result + this.origin.hashCode();
		result = 31 * result + this.textTransform;
		result = 31 * result + Float.floatToIntBits(this.zoom);
		result = 31 * result + Float.floatToIntBits(this.diameter);
		result = 31 * result + Float.floatToIntBits(this.centerLon);
		result = 31 * result + Float.floatToIntBits(this.centerLat);
		result = 31 * result + this.code.hashCode();
		result = 31 * result + Float.floatToIntBits(this.minLon);
		result = 31 * result + Float.floatToIntBits(this.maxLon);
		result = 31 * result + Float.floatToIntBits(this.minLat);
		result = 31 * result + Float.floatToIntBits(this.maxLat);
		result = 31 * result + this.link.hashCode();
		// A null patronymicLon contributes 0, matching equals treating two nulls as equal.
		result = 31 * result + ((this.patronymicLon == null) ? 0 : this.patronymicLon.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Lists every field; a null patronymicLon prints as the text null.
		return "Placemark(id=" + this.id
				+ ", name=" + this.name
				+ ", cleanName=" + this.cleanName
				+ ", approvalDate=" + this.approvalDate
				+ ", origin=" + this.origin
				+ ", textTransform=" + this.textTransform
				+ ", zoom=" + this.zoom
				+ ", diameter=" + this.diameter
				+ ", centerLon=" + this.centerLon
				+ ", centerLat=" + this.centerLat
				+ ", code=" + this.code
				+ ", minLon=" + this.minLon
				+ ", maxLon=" + this.maxLon
				+ ", minLat=" + this.minLat
				+ ", maxLat=" + this.maxLat
				+ ", link=" + this.link
				+ ", patronymicLon=" + this.patronymicLon
				+ ")";
	}

}
