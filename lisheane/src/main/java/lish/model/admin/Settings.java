package lish.model.admin;

import java.io.File;
import java.math.RoundingMode;
import java.util.Optional;

import lish.LisheaneAuthentication;
import lish.backend.sync.FileUtil;
import lish.model.address.Address;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.stock.Stock;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;

/**
 * The company data and the preferences of one tenant. Its id is the tenant number.
 */
public class Settings implements Code, Rendering {

	public static final Settings $ = Keys.of(Settings.class);

	/**
	 * The id is set by the application, not generated, because it is the tenant number.
	 */
	@AutoIncrement(false)
	public Integer id;

	@NotEmpty
	@Size(255)
	public String name;

	@NotEmpty
	@Size(2)
	public String country = "CH";

	public final Address postal = new Address();

	@Size(2)
	@Comment("de, fr, en, etc.")
	public String language = "de";

	@Size(255)
	public String email;

	@Size(20)
	public String uid;

	@NotEmpty
	@Size(3)
	public String currency = "CHF";

	@Size(255)
	@Comment("Kommagetrennt, z.B. CHF, EUR")
	public String activeCurrencies;

	@NotEmpty
	public DimensionUnit dimensionUnit = DimensionUnit.cm;

	@Size(255)
	@Comment("Kommagetrennt, z.B. Stk., h, kg")
	public String activeUnits;

	@NotEmpty
	public Boolean barcodeNotEmpty = false;

	@NotEmpty
	public VatType defaultVatType = VatType.included;

	public Vat defaultVat;

	@NotEmpty
	public CentRounding centRounding = CentRounding.to1Cent;

	@NotEmpty
	public Rounding rounding = Rounding.commercial;

	@NotEmpty
	public Boolean saleCustomerAddressNotEmpty = false;

	@NotEmpty
	public Boolean salePositionArticleNotEmpty = false;

	@NotEmpty
	public Boolean deliveryDateWithTime = false;

	@NotEmpty
	public OrderCreateStatus saleCreateStatus = OrderCreateStatus.proposeOpen;

	@NotEmpty
	public Boolean saleCreateInvoice = true;

	@NotEmpty
	public OrderCreateStatus purchaseCreateStatus = OrderCreateStatus.proposeOpen;

	public Stock.StockRef rootStock;

	public enum DimensionUnit {
		mm, cm, m;
	}

	public enum CentRounding {
		to1Cent, to5Cent, to10Cent, to100Cent;
	}

	public enum Rounding {
		/**
		 * Examples at two decimals: commercial makes 2.345 into 2.35, up makes 2.341 into 2.35,
		 * down makes 2.349 into 2.34.
		 */
		commercial(RoundingMode.HALF_UP), up(RoundingMode.UP), down(RoundingMode.DOWN);

		private final RoundingMode roundingMode;

		private Rounding(RoundingMode roundingMode) {
			this.roundingMode = roundingMode;
		}

		public RoundingMode getRoundingMode() {
			return roundingMode;
		}
	}

	/**
	 * The status a new order starts with: proposed (and changeable) or fixed to draft.
	 */
	public enum OrderCreateStatus {
		proposeOpen, proposeDraft, startDraft, proposeNothing;
	}

	/**
	 * The settings of the tenant of the logged-in user. Without a user (or a tenant unknown here)
	 * the first settings row is taken, as in a single-tenant installation.
	 */
	public static Settings get() {
		User user = LisheaneAuthentication.getUser();
		if (user != null && user.tenant != null) {
			// A tenant without a settings row falls back to the first row below instead of
			// failing.
			Settings settings = Codes.get(Settings.class, user.tenant);
			if (settings != null) {
				return settings;
			}
		}
		// At least one settings row must exist, since get(0) on an empty list throws.
		return Codes.get(Settings.class).get(0);
	}

	/**
	 * The file directory of this tenant, empty if none is configured.
	 */
	public Optional<File> getDirectory() {
		// The id is passed as the tenant number.
		return FileUtil.getTenantDirectory(id);
	}

	@Override
	public CharSequence render() {
		return name;
	}
}
