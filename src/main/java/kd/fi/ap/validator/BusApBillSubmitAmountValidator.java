/*
 * Supplies the field-comparison rules that the inherited submit amount validator applies to a
 * payable bill, in three groups: checks within each row of the "entry" and "planentity"
 * collections, checks of a header field against the total of a row field, and checks among header
 * fields. Each rule is a ValidateAndCorrectParam built with a source field key, optional target
 * keys, an optional strategy and a localized message. The inherited isInDataBase flag decides
 * whether a set of equality rules is included. The static getRequiredFields adds a list of field
 * keys alongside these rules.
 */
package kd.fi.ap.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * 业务应付单提交校验
 */
public class BusApBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

	/**
	 * 分录标识
	 */
	protected List<String> entryKeys() {
		// Only "entry" is returned, although the rule maps below also carry a "planentity" list.
		// The capacity of 2 only sizes the list.
		List<String> entryKeys = new ArrayList<String>(2);
		entryKeys.add("entry");
		return entryKeys;
	}

	/**
	 * build各实体校验参数，返回实体/校验参数association
	 */
	protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		// Each key of this map names a row collection and maps to that collection's rule list.
		// Rules in a list keep the order of the add calls below. A new map is built on every call,
		// so no state is shared between calls.
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<String, List<ValidateAndCorrectParam>>();
		List<ValidateAndCorrectParam> entryParams = new ArrayList<ValidateAndCorrectParam>(10);
		entryParamMap.put("entry", entryParams);
		// The six rules in this block are added only when the inherited isInDataBase flag is true.
		// They tie the unconfirmed and unreversed amounts and quantities to the row totals, and
		// require the confirmed amount and quantity to be 0. When the flag is false, the list
		// starts at the e_invoicedlocamt rule.
		if (isInDataBase) {
			// This rule has a source key and one target key. Per its message, e_uninvoicedamt must
			// equal e_pricetaxtotal on the same row: 500 against 500 passes, and 480 against 500
			// is reported with this message.
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedamt")
					.setTarKeys(new String[] { "e_pricetaxtotal" }).setValidateInfo(ResManager.loadKDString(
							"“未确认应付金额(含税)”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_0", "fi-ap-opplugin",
							new Object[0])));
			// This is the quantity counterpart of the rule above. e_uninvoicedqty is compared with
			// e_quantity; per its message, they must be equal.
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedqty")
					.setTarKeys(new String[] { "e_quantity" }).setValidateInfo(ResManager.loadKDString(
							"“未确认应付数量”与“数量”不相等，请检查。", "BusApBillSubmitAmountValidator_2", "fi-ap-opplugin",
							new Object[0])));

			// This rule has no target keys, and its message requires e_invoicedamt itself to be 0.
			// The e_invoicedqty rule below uses the same form.
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedamt")
					.setValidateInfo(ResManager.loadKDString("“确认应付金额(含税)”应等于0，请检查。",
							"BusApBillSubmitAmountValidator_3", "fi-ap-opplugin", new Object[0])));
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedqty")
					.setValidateInfo(ResManager.loadKDString("“确认应付数量”应等于0，请检查。",
							"BusApBillSubmitAmountValidator_5", "fi-ap-opplugin", new Object[0])));

			// e_unwoffamt appears again further down, with e_unwofflocamt as its target under the
			// not-zero strategy. The two are separate rules, so removing one leaves the other in
			// place.
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffamt")
					.setTarKeys(new String[] { "e_pricetaxtotal" }).setValidateInfo(ResManager.loadKDString(
							"分录中“未冲回金额”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_17", "fi-ap-opplugin",
							new Object[0])));
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffqty")
					.setTarKeys(new String[] { "e_quantity" }).setValidateInfo(ResManager.loadKDString(
							"分录的“未冲回数量”与“数量”不相等，请检查。", "BusApBillSubmitAmountValidator_18", "fi-ap-opplugin",
							new Object[0])));
		}
		// From here on, rules are added whether isInDataBase is true or false. The local-currency
		// checks are therefore present in both cases.
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedlocamt")
				.setValidateInfo(ResManager.loadKDString("“确认应付金额(含税本位币)”应等于0，请检查。",
						"BusApBillSubmitAmountValidator_4", "fi-ap-opplugin", new Object[0])));
		entryParams
				.add(ValidateAndCorrectParam.New().setSrcKey("e_unwofflocamt")
						.setTarKeys(new String[] { "e_pricetaxtotalbase" })
						.setValidateInfo(ResManager.loadKDString("分录中“未冲回金额(本位币)”与“应付金额(本位币)”不相等，请检查。",
								"BusApBillSubmitAmountValidator_19", "fi-ap-opplugin", new Object[0])));
		// This rule mirrors the conditional e_uninvoicedamt equality above in local currency.
		// Unlike that rule, it is not gated by isInDataBase.
		entryParams
				.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedlocamt")
						.setTarKeys(new String[] { "e_pricetaxtotalbase" })
						.setValidateInfo(ResManager.loadKDString("未确认应付金额(含税本位币)与应付金额(本位币)不相等，请检查。",
								"BusApBillSubmitAmountValidator_1", "fi-ap-opplugin", new Object[0])));
		// Each rule with NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO pairs a foreign-currency source with
		// its local-currency target. Per the messages, the local value must not be 0:
		// e_discountamount 20 with e_discountlocalamt 0 is reported.
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_discountamount")
				.setTarKeys(new String[] { "e_discountlocalamt" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("折扣额(本位币)不应等于0，请检查。",
						"BusApBillSubmitAmountValidator_32", "fi-ap-opplugin", new Object[0])));

		// 原币非零时本位币不应为0
		entryParams
				.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffamt").setTarKeys(new String[] { "e_unwofflocamt" })
						.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
						.setValidateInfo(ResManager.loadKDString("未冲回应付金额(本位币)不应等于0，请检查。",
								"BusApBillSubmitAmountValidator_35", "fi-ap-opplugin", new Object[0])));
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffnotaxamt")
				.setTarKeys(new String[] { "e_unwoffnotaxlocamt" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("未冲回金额(本位币)不应等于0，请检查。",
						"BusApBillSubmitAmountValidator_36", "fi-ap-opplugin", new Object[0])));
		entryParams
				.add(ValidateAndCorrectParam.New().setSrcKey("e_unwofftax").setTarKeys(new String[] { "e_unwofftaxlocal" })
						.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
						.setValidateInfo(ResManager.loadKDString("未冲回税额(本位币)不应等于0，请检查。",
								"BusApBillSubmitAmountValidator_37", "fi-ap-opplugin", new Object[0])));
		// e_uninvoicedamt is the source of two rules. One is the equality with e_pricetaxtotal
		// inside the isInDataBase block. The other is this local-not-zero rule against
		// e_uninvoicedlocamt, which is added in both cases.
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedamt")
				.setTarKeys(new String[] { "e_uninvoicedlocamt" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("“未确认应付金额(含税本位币)”不应等于0，请检查。",
						"BusApBillSubmitAmountValidator_38", "fi-ap-opplugin", new Object[0])));
		entryParams
				.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvnotaxamt")
						.setTarKeys(new String[] { "e_uninvnotaxlocalamt" })
						.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
						.setValidateInfo(ResManager.loadKDString("“未确认应付金额(不含税本位币)”不应等于0，请检查。",
								"BusApBillSubmitAmountValidator_39", "fi-ap-opplugin", new Object[0])));

		// 计划行业务校验
		List<ValidateAndCorrectParam> planEntryParams = new ArrayList<ValidateAndCorrectParam>(16);
		// Plan-row rules are registered under "planentity" regardless of isInDataBase. Only the
		// entry list has a conditional block.
		entryParamMap.put("planentity", planEntryParams);
		// Per the messages, each plan row's p_uninvoicedamt must equal its planpricetax.
		// p_invoicedamt and p_invoicedlocamt have no targets and must be 0.
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedamt")
				.setTarKeys(new String[] { "planpricetax" }).setValidateInfo(ResManager.loadKDString(
						"计划行的“未开票金额”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_20", "fi-ap-opplugin",
						new Object[0])));
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_invoicedamt")
				.setValidateInfo(ResManager.loadKDString("计划行的“已开票金额”不等于0，请检查。",
						"BusApBillSubmitAmountValidator_22", "fi-ap-opplugin", new Object[0])));
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedlocamt")
				.setTarKeys(new String[] { "planpricetaxloc" }).setValidateInfo(ResManager.loadKDString(
						"计划行的“未开票金额(本位币)”与“应付金额(本位币)”不相等，请检查。", "BusApBillSubmitAmountValidator_21",
						"fi-ap-opplugin", new Object[0])));
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_invoicedlocamt")
				.setValidateInfo(ResManager.loadKDString("计划行的“已开票金额(本位币)”不等于0，请检查。",
						"BusApBillSubmitAmountValidator_23", "fi-ap-opplugin", new Object[0])));
		// 价税合计自身校验
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("planpricetax")
				.setTarKeys(new String[] { "planpricetaxloc" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("计划行的“应付金额(本位币)”不应等于0，请检查。",
						"BusApBillSubmitAmountValidator_40", "fi-ap-opplugin", new Object[0])));
		// 未开票金额自身校验
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedamt")
				.setTarKeys(new String[] { "p_uninvoicedlocamt" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("计划行的“未开票应付金额(本位币)”不应等于0，请检查。",
						"BusApBillSubmitAmountValidator_41", "fi-ap-opplugin", new Object[0])));
		// The returned map always has exactly the two keys "entry" and "planentity".
		return entryParamMap;
	}

	/**
	 * build各实体Sum校验参数，返回实体/行校验参数association
	 */
	protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
		// Each rule here compares a header field (the source) with the total of a row field (the
		// target) across the collection named by its map key. For example, a header amount of 300
		// with row e_amount values of 100 and 200 matches.
		Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<String, List<ValidateAndCorrectParam>>();
		List<ValidateAndCorrectParam> params = new ArrayList<ValidateAndCorrectParam>(10);
		paramMap.put("entry", params);
		// sum分录各值
		params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[] { "e_amount" })
				.setCorrectFlag(true).setValidateInfo(ResManager.loadKDString(
						"表头的“金额”与分录的“金额”总和不相等，请检查。", "BusApBillSubmitAmountValidator_6", "fi-ap-opplugin", new Object[0])));
		// Each rule in the "entry" list sets the correct flag. The two "planentity" rules below
		// leave it at its default.
		params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[] { "e_pricetaxtotal" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额”与分录的“应付金额”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_7", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[] { "e_uninvoicedamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“未确认应付金额(含税)”与分录的“未确认应付金额(含税)”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_8", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("localamt").setTarKeys(new String[] { "e_localamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“金额(本位币)”与分录的“金额(本位币)”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_9", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase")
				.setTarKeys(new String[] { "e_pricetaxtotalbase" }).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“应付金额(本位币)”与分录的“应付金额(本位币)”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_10", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedlocamt")
				.setTarKeys(new String[] { "e_uninvoicedlocamt" }).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“未确认应付金额(含税本位币)”不等于分录的“未确认应付金额(含税本位币)”总和，请检查。",
						"BusApBillSubmitAmountValidator_11", "fi-ap-opplugin", new Object[0])));
		// The header key is taxlocamt while the row key is e_taxlocalamt. The spellings differ, so
		// each must match its own field when edited.
		params.add(ValidateAndCorrectParam.New().setSrcKey("tax").setTarKeys(new String[] { "e_tax" }).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“税额”与分录的“税额”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_12", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("taxlocamt").setTarKeys(new String[] { "e_taxlocalamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“税额(本位币)”与分录的“税额(本位币)”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_14", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwoffamt").setTarKeys(new String[] { "e_unwoffamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“未冲回应付金额”不等于分录的“未冲回应付金额”总和，请检查。",
						"BusApBillSubmitAmountValidator_15", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwofflocamt").setTarKeys(new String[] { "e_unwofflocamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“未冲回金额(本位币)”与分录的“未冲回金额(本位币)”总和不相等，请检查。",
						"BusApBillSubmitAmountValidator_16", "fi-ap-opplugin", new Object[0])));
		// 计划行业务校验
		List<ValidateAndCorrectParam> planEntryParams = new ArrayList<ValidateAndCorrectParam>(16);
		// Plan rows are totalled against the same header keys, pricetaxtotal and
		// pricetaxtotalbase, as the entry rows. Both collections are therefore checked separately
		// against one header figure.
		paramMap.put("planentity", planEntryParams);
		// 价税合计与单据头校验
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal")
				.setTarKeys(new String[] { "planpricetax" }).setValidateInfo(ResManager.loadKDString(
						"表头的“应付金额”与计划行的“应付金额”总和不相等，请检查。", "BusApBillSubmitAmountValidator_24", "fi-ap-opplugin",
						new Object[0])));
		// 价税合计(本位币)与单据头校验
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotalbase")
				.setTarKeys(new String[] { "planpricetaxloc" }).setValidateInfo(ResManager.loadKDString(
						"表头的“应付金额(本位币)”与计划行的“应付金额(本位币)”总和不相等，请检查。", "BusApBillSubmitAmountValidator_25",
						"fi-ap-opplugin", new Object[0])));
		// The returned map uses the same two collection keys as the per-row map.
		return paramMap;
	}

	/**
	 * 单据头各字段间校验
	 */
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		// These rules compare header fields with each other only, so a flat list is returned
		// instead of a map.
		List<ValidateAndCorrectParam> params = new ArrayList<ValidateAndCorrectParam>(16);
		// Unreversed and unconfirmed header amounts are tied to pricetaxtotal only when
		// isInDataBase is true. This matches the conditional row rules in buildEntryValidateParam.
		if (isInDataBase) {
			params.add(ValidateAndCorrectParam.New().setSrcKey("unwoffamt").setTarKeys(new String[] { "pricetaxtotal" })
					.setValidateInfo(ResManager.loadKDString("表头的“未冲回金额”与“应付金额”不相等，请检查。",
							"BusApBillSubmitAmountValidator_28", "fi-ap-opplugin", new Object[0])));
			params.add(
					ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[] { "pricetaxtotal" })
							.setValidateInfo(ResManager.loadKDString(
									"表头的“未确认应付金额(含税)”与“应付金额”不相等，请检查。", "BusApBillSubmitAmountValidator_26", "fi-ap-opplugin", new Object[0])));
		}
		// The two local-currency header rules are added whether isInDataBase is true or false.
		params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedlocamt")
				.setTarKeys(new String[] { "pricetaxtotalbase" })
				.setValidateInfo(ResManager.loadKDString("表头的“未确认应付金额(含税本位币)”与“应付金额(本位币)”不相等，请检查。",
						"BusApBillSubmitAmountValidator_27", "fi-ap-opplugin", new Object[0])));
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwofflocamt").setTarKeys(new String[] { "pricetaxtotalbase" })
				.setValidateInfo(ResManager.loadKDString("表头的“未冲回金额(本位币)”与“应付金额(本位币)”不相等，请检查。",
						"BusApBillSubmitAmountValidator_29", "fi-ap-opplugin", new Object[0])));

		// This rule has two target keys. Per its message, amount plus tax must equal
		// pricetaxtotal: amount 100 and tax 13 against pricetaxtotal 113 passes, and against 112
		// it is reported.
		params.add(ValidateAndCorrectParam.New().setSrcKey("pricetaxtotal").setTarKeys(new String[] { "amount", "tax" })
				.setValidateInfo(ResManager.loadKDString("表头的“金额”与“税额”相加不等于“应付金额”，请检查。",
						"BusApBillSubmitAmountValidator_30", "fi-ap-opplugin", new Object[0])));
		return params;

	}

	/**
	 * Field keys the rules in this class read, plus billstatus, quantity, exchangerate, amountbase,
	 * e_amountbase and entry.seq, which no rule here names. Keep it in step when a rule gains a
	 * field key.
	 */
	public static List<String> getRequiredFields() {
		// The method is static and does not read isInDataBase. The list therefore holds the keys
		// of the conditional rules too, such as e_unwoffqty and e_invoicedamt, whether or not
		// those rules are built.
		List<String> lst = new LinkedList<String>();
		lst.add("billstatus");
		lst.add("amount");
		lst.add("localamt");
		lst.add("pricetaxtotal");
		lst.add("tax");
		lst.add("amountbase");
		lst.add("pricetaxtotalbase");
		lst.add("uninvoicedamt");
		lst.add("uninvoicedlocamt");
		lst.add("quantity");

		lst.add("e_amount");
		lst.add("e_localamt");
		lst.add("e_tax");
		lst.add("e_pricetaxtotal");
		lst.add("e_pricetaxtotalbase");
		lst.add("e_amountbase");
		lst.add("e_quantity");

		lst.add("e_invoicedamt");
		lst.add("e_invoicedlocamt");
		lst.add("e_uninvoicedamt");
		lst.add("e_uninvoicedlocamt");
		lst.add("e_invoicedqty");
		lst.add("e_uninvoicedqty");
		// entry.seq is written with its collection qualifier, while every other key in this list
		// is bare.
		lst.add("entry.seq");

		lst.add("e_unwoffamt");
		lst.add("e_unwofflocamt");
		lst.add("e_unwoffqty");

		lst.add("unwoffamt");
		lst.add("unwofflocamt");

		lst.add("taxlocamt");
		lst.add("e_taxlocalamt");

		lst.add("p_uninvoicedamt");
		lst.add("planpricetax");
		lst.add("p_uninvoicedlocamt");
		lst.add("planpricetaxloc");
		lst.add("p_invoicedamt");
		lst.add("p_invoicedlocamt");
		lst.add("e_discountamount");
		lst.add("e_discountlocalamt");
		// exchangerate sits among the rule keys but is not a source or target of any rule here.
		lst.add("exchangerate");
		lst.add("e_unwoffnotaxamt");
		lst.add("e_unwoffnotaxlocamt");
		lst.add("e_unwofftax");
		lst.add("e_unwofftaxlocal");
		lst.add("e_uninvnotaxlocalamt");
		lst.add("e_uninvnotaxamt");
		// Each call returns a new list of 46 distinct keys, so a caller can modify it without
		// affecting later calls.
		return lst;
	}
}
