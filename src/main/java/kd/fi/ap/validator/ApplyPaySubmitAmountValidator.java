/*
 * Supplies the amount-check settings that AbstractBillSubmitAmountValidator applies to payment
 * applications on submit. It names the single entry "entry", four per-row field params, four
 * header-versus-entry-sum params that set the correction flag, and no header-only params.
 * getRequiredFields separately lists the amount fields these checks and the red-row check read.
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
 * 付款申请单提交前金额校验
 * 
 * <p>校验和修正应用到的页面:
 * <li>付款申请单</li>
 */
public class ApplyPaySubmitAmountValidator extends AbstractBillSubmitAmountValidator {
	
	/**
	 * <p>需要校验和修正的分录实体key
	 * 
	 * @return 分录实体key
	 */
	@Override
	protected List<String> entryKeys() {
		// Only the "entry" collection is named, so no other entry of the bill takes part in these
		// checks.
		List<String> entryKeys = new ArrayList<String>(2);
		entryKeys.add("entry");
		return entryKeys;
	}

	/**
	 * <p>根据分录的key构建单个分录的具体校验参数
	 * 
	 * <p>参数配置项说明参考ValidateAndCorrectParam类
	 * 
	 * @return 分录各个字段的校验参数，Map对象的key为分录key，value为对应字段参数列表
	 */
	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		// The key must match an entry key returned by entryKeys for these params to be tied to
		// that entry.
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<String, List<ValidateAndCorrectParam>>(16);
		
		List<ValidateAndCorrectParam> entryParams = new ArrayList<ValidateAndCorrectParam>(10);
		entryParamMap.put("entry", entryParams);
		
		// The paid-amount and locked-amount params set neither a strategy nor target keys; their
		// messages ask for the value to be zero.
		ValidateAndCorrectParam paidamtParam = ValidateAndCorrectParam.New()
							.setSrcKey("e_paidamt")
							.setValidateInfo(ResManager.loadKDString("分录已付款金额应等于0，请检查。", "ApplyPaySubmitValidator_3", "fi-ap-opplugin", new Object[0]));
		entryParams.add(paidamtParam);
		
		ValidateAndCorrectParam lockedamtParam = ValidateAndCorrectParam.New()
				.setSrcKey("lockedamt")
				.setValidateInfo(ResManager.loadKDString("请确认分录的“关联付款金额”是否等于0。", "ApplyPaySubmitValidator_4", "fi-ap-opplugin", new Object[0]));
		entryParams.add(lockedamtParam);
		
		// Pairs the applied amount with its settlement-currency field under the
		// NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO strategy; the message reports a zero
		// settlement-currency amount.
		ValidateAndCorrectParam e_applyamountParam = ValidateAndCorrectParam.New()
													.setSrcKey("e_applyamount")
													.setTarKeys(new String[] { "e_appseleamount" })
													.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
													.setValidateInfo(ResManager.loadKDString("申请金额折结算币不应等于0，请检查。", "ApplyPaySubmitValidator_9", "fi-ap-opplugin", new Object[0]));
		entryParams.add(e_applyamountParam);
		
		// The same strategy, applied to the approved amount and its settlement-currency field.
		ValidateAndCorrectParam e_approvedamtParam = ValidateAndCorrectParam.New()
				.setSrcKey("e_approvedamt")
				.setTarKeys(new String[] { "e_approvedseleamt" })
				.setValidateStrategy(AmountValidator.NOT_NULL_AND_LOCAL_AMOUNT_NOT_ZERO.instance())
				.setValidateInfo(ResManager.loadKDString("“核准金额折结算币”不应等于0，请检查。", "ApplyPaySubmitValidator_10", "fi-ap-opplugin", new Object[0]));
		entryParams.add(e_approvedamtParam);
		
		return entryParamMap;
	}

	/**
	 * <p>根据分录字段的总计校验参数
	 * 
	 * @return 分录字段总计的校验参数，Map对象的key为分录key，value为对应参数列表
	 */
	@Override
	protected Map<String,List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
		// Here srcKey is a header field and tarKeys holds the entry field summed against it. Each
		// of the four sets setCorrectFlag(true), which the per-row params above do not.
		Map<String,List<ValidateAndCorrectParam>> paramMap = new HashMap<String,List<ValidateAndCorrectParam>>(16);
		List<ValidateAndCorrectParam> params = new ArrayList<ValidateAndCorrectParam>(10);
		paramMap.put("entry", params);
		
		// 校验并修正付款申请单的申请金额之和是否正确
		ValidateAndCorrectParam applyAmountParam = ValidateAndCorrectParam.New()
							.setSrcKey("applyamount")
							.setTarKeys(new String[] { "e_applyamount" })
							.setCorrectFlag(true)
							.setValidateInfo(ResManager.loadKDString("表头的“申请金额”与分录的“申请金额”总和不相等，请检查。", "ApplyPaySubmitValidator_5", "fi-ar-opplugin", new Object[0]));
		params.add(applyAmountParam);
		
		// 校验并修正付款申请单的申请金额折结算币之和是否正确
		ValidateAndCorrectParam appSeleAmountParam = ValidateAndCorrectParam.New()
				.setSrcKey("appseleamount")
				.setTarKeys(new String[] { "e_appseleamount" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“申请金额折结算币”与分录的“申请金额折结算币”总和不相等，请检查。", "ApplyPaySubmitValidator_6", "fi-ar-opplugin", new Object[0]));
		params.add(appSeleAmountParam);
		
		// 校验并修正付款申请单的核准金额之和是否正确
		ValidateAndCorrectParam approvalamountParam = ValidateAndCorrectParam.New()
				.setSrcKey("approvalamount")
				.setTarKeys(new String[] { "e_approvedamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“核准金额”与分录的“核准金额”总和不相等，请检查。", "ApplyPaySubmitValidator_7", "fi-ar-opplugin", new Object[0]));
		params.add(approvalamountParam);
		
		// 校验并修正付款申请单的核准金额折结算币之和是否正确
		ValidateAndCorrectParam aprseleamountParam = ValidateAndCorrectParam.New()
				.setSrcKey("aprseleamount")
				.setTarKeys(new String[] { "e_approvedseleamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的“核准金额折结算币”与分录的“核准金额折结算币”总和不相等，请检查。", "ApplyPaySubmitValidator_8", "fi-ar-opplugin", new Object[0]));
		params.add(aprseleamountParam);
		
		return paramMap;
	}

	/**
	 * <p>无需要修正和校验的表头字段，返回空
	 * 
	 * @return 空列表
	 */
	@Override
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		// Header fields need no standalone check, so an empty list is returned.
		return new ArrayList<ValidateAndCorrectParam>(0);
	}
	
	/**
	 * Returns header and entry amount field names, including e_payamount, which the params here do
	 * not use but the red-row validator reads. A new LinkedList is built on each call.
	 */
	public static List<String> getRequiredFields(){
		List<String> lst = new LinkedList<>();
		lst.add("e_approvedamt");
		lst.add("e_applyamount");
		lst.add("e_approvedseleamt");
		lst.add("e_appseleamount");
		lst.add("e_applyamount");
		lst.add("e_payamount");
		lst.add("e_paidamt");
		lst.add("lockedamt");
		lst.add("applyamount");
		lst.add("appseleamount");
		lst.add("approvalamount");
		lst.add("aprseleamount");

		return lst;
	}
	
}
