/*
 * Runs a two-step wizard that prepares a VAT declaration. getFirstStep creates a fresh declaration
 * with its nested parts and the reporting form preset to Vereinbart. The period step edits
 * submission type, period, gross or net accounting and whether all fields are visible. Advancing
 * replaces the declaration with the one VatDeclarationLoader returns from the backend. The values
 * step shows that result with the period fields read-only and lists turnover, deductions, tax per
 * rate, input tax and other fund flows. Most rows appear only when their amount is non-empty or
 * all fields are visible. Both steps share one declaration field, which save returns as is.
 */
package lish.frontend.finance;

import lish.backend.finance.VatDeclarationLoader;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.VatValue;
import lish.model.finance.vatdeclaration.EffectiveReportingMethod;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.OtherFlowsOfFunds;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Wizard;
import org.minimalj.frontend.editor.WizardStep;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;

public class VatDeclarationExport extends Wizard<VatDeclaration> {

	/**
	 * Shared by both steps and by save. It is replaced whole when the first step advances, so any
	 * reference taken before that no longer matches it.
	 */
	private VatDeclaration vatDeclaration;

	public VatDeclarationExport() {
		super(false);
	}

	@Override
	protected VatDeclaration save() {
		return vatDeclaration;
	}

	@Override
	protected WizardStep<?> getFirstStep() {
		// The nested objects are created here so the period form can bind to their fields before
		// anything has been loaded.
		vatDeclaration = new VatDeclaration();
		vatDeclaration.effectiveReportingMethod = new EffectiveReportingMethod();
		vatDeclaration.generalInformation.formOfReporting = FormOfReporting.Vereinbart;
		vatDeclaration.otherFlowsOfFunds = new OtherFlowsOfFunds();
		return new VatExportPeriodWizardStep();
	}

	private class VatExportPeriodWizardStep implements WizardStep<VatDeclaration> {

		@Override
		public String getTitle() {
			return "Abrechnungsperiode";
		}

		@Override
		public VatDeclaration createObject() {
			return vatDeclaration;
		}

		@Override
		public Form<VatDeclaration> createForm() {
			return new VatExportForm(true);
		}

		@Override
		public boolean hasNext() {
			return true;
		}

		@Override
		public WizardStep<?> getNextStep() {
			// Loading happens on every advance, so going back, changing the period and advancing
			// again reloads the values.
			vatDeclaration = Backend.execute(new VatDeclarationLoader(vatDeclaration));
			return new VatExportValuesWizardStep();
		}

		@Override
		public WizardStep<?> getPreviousStep() {
			return null;
		}
	}

	private class VatExportValuesWizardStep implements WizardStep<VatDeclaration> {

		@Override
		public String getTitle() {
			return "Umsatz und Steuer";
		}

		@Override
		public VatDeclaration createObject() {
			return vatDeclaration;
		}

		@Override
		public Form<VatDeclaration> createForm() {
			return new VatExportForm(false);
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public WizardStep<?> getNextStep() {
			return null;
		}

		@Override
		public WizardStep<?> getPreviousStep() {
			// A new period step shows the already loaded declaration; its values are only reloaded
			// on the next advance.
			return new VatExportPeriodWizardStep();
		}
	}

	private class VatExportForm extends Form<VatDeclaration> {
		
		public VatExportForm(boolean firstStep) {
			// Eight columns per line. Most value rows below fill seven cells with a label or sign
			// and the eighth with the amount.
			super(true, 8, 50);
			
			// Period fields are editable only on the first step. formOfReporting is read-only on
			// both steps because getFirstStep presets it.
			Object generalTypeOfSubmission = step1Readonly(VatDeclaration.$.generalInformation.typeOfSubmission, !firstStep);
			Object formOfReporting = step1Readonly(VatDeclaration.$.generalInformation.formOfReporting, true);
			Object formOfAccounting = step1Readonly(VatDeclaration.$.effectiveReportingMethod.grossOrNet, !firstStep);

			
			group("report");
			// Repeating an element in adjacent cells makes it span them; the empty last cell pads
			// the line to eight columns.
			line(generalTypeOfSubmission, generalTypeOfSubmission, formOfReporting, formOfReporting, step1Readonly(VatDeclaration.$.generalInformation.reportingPeriodFrom, !firstStep), step1Readonly(VatDeclaration.$.generalInformation.reportingPeriodTill, !firstStep), formOfAccounting, "");

			if (firstStep) {
				group("view");
				RadioButtonsFormElement<Object> allFieldsVisible = new RadioButtonsFormElement<>(VatDeclaration.$.allFieldsVisible, "VatDeclaration.allFieldsVisible");
				line(allFieldsVisible);
				line("In der vereinfachten Darstellung werden nur Beträge beschrieben, die in der aktuellen Buchhaltung verwendet werden. In der kompletten Abrechnung können auch Angaben ergänzt werden die nicht in der Buchhaltung vermerkt wurden.");
			}

			if (!firstStep) {
				setIgnoreCaption(true);
				group("turnover");
				addTitle("Umsatz");
				// When true, every row below is shown, even those whose amount is empty.
				Boolean all = vatDeclaration.allFieldsVisible;
				// turnover
				boolean opted = !EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.opted);
				boolean suppliesToForeignCountries = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.suppliesToForeignCountries);
				boolean suppliesAbroad = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.suppliesAbroad);
				boolean transferNotificationProcedure = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.transferNotificationProcedure);
				boolean suppliesExemptFromTax = !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.suppliesExemptFromTax);
				boolean amountVariousDeduction	= !EmptyObjects.isEmpty(vatDeclaration.turnoverComputation.variousDeduction.amountVariousDeduction);

				// Any deduction amount shows the deductions block and adds the abroad suffix to
				// the total label.
				boolean withAbzug = suppliesToForeignCountries || suppliesAbroad || transferNotificationProcedure
						|| suppliesExemptFromTax || amountVariousDeduction;

				// Label wording follows the reporting form: only Vereinbart gives the first
				// wording, any other form gives the second.
				String entgelte = vatDeclaration.generalInformation.formOfReporting == FormOfReporting.Vereinbart ? "vereinbarten" : "vereinnahmten";
				String label = "Total der " + entgelte + " Entgelte"; 
				if (opted || all) {
					label += ", inkl. optierte Leistungen";
				}
				if (withAbzug || all) {
					label += ", Leistungen ins oder im Ausland (weltweiter Umsatz)";
				}
				// Seven identical label cells stretch the text across the line, and the eighth
				// holds the total.
				line(label, label, label, label, label, label, label, VatDeclaration.$.turnoverComputation.totalConsideration);
				if (opted || all) {
					label = "Entgelte aus von der Steuer ausgenommenen Leistung für welche optiert wird";
					line(label, label, label, label, label, VatDeclaration.$.effectiveReportingMethod.opted, "", "");
				}
				
				// Abzüge
				if (withAbzug || all) {
					addTitle("Abzüge");
					if (suppliesToForeignCountries || all) {
						label = "Von der Steuer befreite Leistungen (u. a. Exporte), befreite Leistungen an begünstigte Einrichtungen und Personen";
						// The minus cell in the seventh column marks an amount that is subtracted;
						// plus marks one that is added further down.
						line(label, label, label, label, label, label, minus(), VatDeclaration.$.turnoverComputation.suppliesToForeignCountries);
					}
					if (suppliesAbroad || all) {
						label = "Leistungen im Ausland (Ort der Leistung im Ausland)";
						line(label, label, label, label, label, label, minus(), VatDeclaration.$.turnoverComputation.suppliesAbroad);
					}
					if (transferNotificationProcedure || all) {
						label = "Übertragung im Meldeverfahren";
						line(label, label, label, label, label, label, minus(), VatDeclaration.$.turnoverComputation.transferNotificationProcedure);
					}	
					if (suppliesExemptFromTax || all) {
						label = "Von der Steuer ausgenommene Inlandleistungen, für die nicht nach optiert wird";
						line(label, label, label, label, label, label, minus(), VatDeclaration.$.turnoverComputation.suppliesExemptFromTax);
					}	
					if (amountVariousDeduction || all) {
						label = "Entgeltsminderungen wie Skonti, Rabatte usw.";
						line(label, label, label, label, label, label, minus(), VatDeclaration.$.turnoverComputation.variousDeduction.amountVariousDeduction);
					}	
					label = "Total der Abzüge / Umsatz nach Abzügen";
					// Both values come from computed getters on turnoverComputation, so they
					// follow the amounts above without being stored.
					line(label, label, label, label, label, label, new MoneyFormElement(VatDeclaration.$.turnoverComputation.getTotalAbzuege(), true), new MoneyFormElement(VatDeclaration.$.turnoverComputation.getSteuerbarerGesamtumsatz(), true));
				}
				
				group("vat");
				addTitle("Steuerberechnung");
				VatFormFactory vatFormFactory = new VatFormFactory();
				// One row form per tax rate, built by VatFormFactory; rows with a zero rate come
				// out empty.
				line(new TableFormElement<>(VatDeclaration.$.effectiveReportingMethod.suppliesPerTaxRate, vatFormFactory, true));
				
				// Vat deductions
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxMaterialAndServices) || all) {
					label = "Vorsteuer auf Material- und Dienstleistungsaufwand";
					line(label, label, label, label, label, label, minus(), VatDeclaration.$.effectiveReportingMethod.inputTaxMaterialAndServices);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxInvestments) || all) {
					label = "Vorsteuer auf Investitionen und übrigem Betriebsaufwand";
					line(label, label, label, label, label, label, minus(), VatDeclaration.$.effectiveReportingMethod.inputTaxInvestments);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.subsequentInputTaxDeduction) || all) {
					label = "Einlageentsteuerung";
					line(label, label, label, label, label, label, minus(), VatDeclaration.$.effectiveReportingMethod.subsequentInputTaxDeduction);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxCorrections) || all) {
					label = "Vorsteuerkorrekturen: gemischte Verwendung Eigengebrauch";
					line(label, label, label, label, label, label, plus(), VatDeclaration.$.effectiveReportingMethod.inputTaxCorrections);
				}
				if (!EmptyObjects.isEmpty(vatDeclaration.effectiveReportingMethod.inputTaxReductions) || all) {
					label = "Vorsteuerkürzungen: Nicht-Entgelte wie Subventionen, Tourismusabgaben";
					line(label, label, label, label, label, label, plus(), VatDeclaration.$.effectiveReportingMethod.inputTaxReductions);
				}
				// vat
				label = "Guthaben / Zu bezahlender Betrag";
				// Credit and payable amount are computed by the declaration's getters from the
				// turnover, tax and input tax values above.
				line(label, label, label, label, label, label, new MoneyFormElement(VatDeclaration.$.getTotalGuthaben(), true), new MoneyFormElement(VatDeclaration.$.getTotalVat(), true));
	
				boolean subsidies = !EmptyObjects.isEmpty(vatDeclaration.otherFlowsOfFunds.subsidies);
				boolean donations = !EmptyObjects.isEmpty(vatDeclaration.otherFlowsOfFunds.donations);
				
				// The other funds group is added only when one of its amounts is set or all fields
				// are visible.
				if (subsidies || donations || all) {
					group("other");
					addTitle("Andere Mittelflüsse");
					if (subsidies || all) {
						label = "Subventionen, durch Kurvereine einge nommene Tourismusabgaben, Entsorgungs- und Wasserwerkbeiträge";
						line(label, label, label, label, label, label, label, VatDeclaration.$.otherFlowsOfFunds.subsidies);
					}
					if (donations || all) {
						label = "Spenden, Dividenden, Schadenersatz usw.";
						line(label, label, label, label, label, label, label, VatDeclaration.$.otherFlowsOfFunds.donations);
					}	
				}
			}
		}

		/**
		 * Returns the element read-only when readonly is true, otherwise unchanged.
		 */
		private Object step1Readonly(Object key, boolean readonly) {
			if (readonly) {
				return Form.readonly(key);
			} else {
				return key;
			}
		}

		private Object plus() {
			// Fixed sign cell placed before an amount to show how it enters the total.
			return new RightAlignedTextFormElement("+");
		}

		private Object minus() {
			return new RightAlignedTextFormElement("-");
		}
		
	}
	
	private static class RightAlignedTextFormElement extends TextFormElement {
		public RightAlignedTextFormElement(String text) {
			// Bound to a property that reads null and discards writes, so the element shows only
			// its fixed text.
			super(new DummyProperty(), StringFormElement.SINGLE_LINE);
			textField.setValue(text);
			LisheaneFrontend.setCssClass(textField, "textAlignRight");
		}
		
		/**
		 * Ignoring values keeps the fixed sign from being overwritten when the form loads the
		 * declaration.
		 */
		@Override
		public void setValue(Object value) {
			// do nothing
		}

		/**
		 * No caption or description, so the cell shows only the sign.
		 */
		@Override public String getCaption() { return null; }
		@Override public String getDescription() { return null; }
	}
	
	/**
	 * Placeholder property for elements without a model field: empty name, Object type, always
	 * reads null and discards every write.
	 */
	private static class DummyProperty extends VirtualProperty {
		@Override public String getName() { return ""; }
		@Override public Class<?> getClazz() { return Object.class; }
		@Override public Object getValue(Object object) { return null; }
		@Override public void setValue(Object object, Object value) { }
	}
	
	@Override
	public int getHeight() {
		return 820;
	}

	private class VatFormFactory implements TableFormElement.TableRowFormFactory<TurnoverTaxRate> {
		@Override
		public Form<TurnoverTaxRate> create(TurnoverTaxRate turnoverTaxRate, int index, boolean editable) {
			Form<TurnoverTaxRate> form;
			
			form = new Form<>(true, 8, 50);
			form.setIgnoreCaption(true);
			// A zero tax rate returns an empty form, so that row shows nothing in the table.
			if (turnoverTaxRate.taxRate.signum() == 0) {
				return form;
			}
			TextFormElement vatPercent = new TextFormElement(TurnoverTaxRate.$.getVatPercent());
			LisheaneFrontend.setCssClass(vatPercent.getComponent(), "textAlignRight");
			TextFormElement result = new TextFormElement(TurnoverTaxRate.$.getResult());
			LisheaneFrontend.setCssClass(result.getComponent(), "textAlignRight");

			// The description comes from the first VatValue code whose percent equals the row's
			// rate by compareTo, so 8.0 matches 8.00; no match gives an empty description.
			String vatDescription = Codes.get(VatValue.class).stream().filter(v -> v.percent.compareTo(turnoverTaxRate.taxRate) == 0).findFirst().map(v -> v.vat.description).orElse("");
			// Description over two cells and three blanks, then percent, turnover and computed
			// result, with percent and result right-aligned.
			form.line(vatDescription, vatDescription, "", "", "", vatPercent, TurnoverTaxRate.$.turnover, result);
			return form;
		}

	}
	
}
