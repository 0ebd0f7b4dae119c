package sellemex.tools;

import java.text.DecimalFormat;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.types.CImageOp;
import sellemex.typesg.ImageOpParam;

/**
 * Encodes image preprocessing operations with their params into strings stored in settings,
 * and decodes them back.
 * this class handles
 *  - encoding operation with params to setting from custom-imagepreprocessing operation
 *  - decoding custom-imagepreprocessing operation from settings for using it in image-preprocessingmanager.
 *
 * The encoded string may be split into several consecutive settings; the last part ends with EOM.
 */
public class PreprocessParamCoder
{
	/*
	 * version of the encoding format, stored as int value of the settings.
	 */
	private static final int ENCODE_STRING_VERSION_1 = 1;

	/*
	 * character to separate operations in the encoded string.
	 */
	private static final String SEPARATOR_OPERATION = ";";

	/*
	 * character to separate image operation code and parameters, and between parameter-type and parameter-value.
	 * so image operation string is
	 * [operationcode]:[paramtype1]=[paramvalue1]:..[paramtypen]=[paramvaluen];
	 */
	private static final String SEPARATOR_PARAM = ":";
	/**
	 * Parameter values are written with "=" after the type; the decoder skips any parameter that
	 * does not split into exactly two parts.
	 */
	private static final String SEPARATOR_PARAM_VALUE = "=";

	/**
	 * Marks the last split; it must not appear inside encoded values, since decoding cuts each
	 * part at its first occurrence.
	 */
	private static final String EOM = "!";

	/**
	 * Values keep at most five decimals, so 0.1234567 is stored as 0.12346.
	 */
	private static final String DECIMAL_FORMAT_PARAM_VALUE = "#.#####";

	private PreprocessParamCoder()
	{
	}

	/**
	 * encode given operations to settings with running keys starting from given base key.
	 *
	 * @param baseKeyFormSetting key of the first setting.
	 * @param filterList operations to encode.
	 * @return settings holding the encoded string parts.
	 */
	public static LinkedList<GlobalSetting> encodePreprocessingSettings(int baseKeyFormSetting, LinkedList<CImageOp> filterList)
	{
		LinkedList<String> encodedParts = new LinkedList<String>();
		StringBuffer sb = new StringBuffer();
		DecimalFormat df = new DecimalFormat(DECIMAL_FORMAT_PARAM_VALUE);

		for (CImageOp op : filterList)
		{
			// only operations with status 1 that are not annotations are encoded
			if (op.getStatus() != 1 || op.getAnnotationNumber() != 0)
			{
				continue;
			}

			StringBuffer opSb = new StringBuffer();
			opSb.append(Integer.toString(op.getOperationCode()));
			LinkedList opParams = op.getOpParams();
			if (opParams != null)
			{
				for (ImageOpParam param : (LinkedList<ImageOpParam>) opParams)
				{
					opSb.append(SEPARATOR_PARAM);
					opSb.append(Integer.toString(param.getParamType()));
					opSb.append(SEPARATOR_PARAM_VALUE);
					// decimal separator may depend on locale
					opSb.append(df.format(param.getParamValue()).replaceAll(",", "."));
				}
			}
			opSb.append(SEPARATOR_OPERATION);

			// start a new split when the current one would get too long
			if (sb.length() + opSb.length() >= 259)
			{
				encodedParts.add(sb.toString());
				sb = new StringBuffer();
			}
			sb.append(opSb);
		}

		// Makes sure the EOM character still fits in the last part, otherwise it starts a new part
		// of its own.
		if (sb.length() + 1 >= 259)
		{
			encodedParts.add(sb.toString());
			sb = new StringBuffer();
		}
		sb.append(EOM);
		encodedParts.add(sb.toString());

		LinkedList<GlobalSetting> settingsList = new LinkedList<GlobalSetting>();
		int splitIndex = 0;
		for (String part : encodedParts)
		{
			// at most 10 splits are stored
			if (splitIndex >= 10)
			{
				break;
			}
			GlobalSetting setting = new GlobalSetting();
			setting.setIntValue(ENCODE_STRING_VERSION_1);
			setting.setStringValue(part);
			setting.setSKey(baseKeyFormSetting + splitIndex);
			splitIndex++;
			settingsList.add(setting);
		}

		return settingsList;
	}


	/**
	 * read custom imagepreprocessing settings from settings from given start-settingkey and
	 * all available splits, and decode them to custompreprocessing operation list.
	 *
	 * @param baseKeyFormSetting key of the first setting.
	 * @return decoded operations.
	 */
	public static LinkedList<CImageOp> getCustomImagePreprocessing(int baseKeyFormSetting)
	{
		LinkedList<CImageOp> cImageOpList = new LinkedList<CImageOp>();
		int encodeFormat = -1;

		if (baseKeyFormSetting > 0)
		{
			StringBuffer sb = new StringBuffer();
			/*
			 * read settings with running key until the end-tag is found (at most 10 splits).
			 */
			for (int settingKey = baseKeyFormSetting; settingKey < baseKeyFormSetting + 10; settingKey++)
			{
				String encodedSetting = RxSettings.getGS(settingKey, null);
				if (encodedSetting != null)
				{
					boolean doBreak = false;
					int endOfMassageIndex = encodedSetting.indexOf(EOM);
					if (endOfMassageIndex >= 0)
					{
						// separate actual message or settings-part from end-tag-string.
						encodedSetting = encodedSetting.substring(0, endOfMassageIndex);

						// this told us that no more splits.
						doBreak = true;
					}

					sb.append(encodedSetting);

					// the int value of the setting tells the encoding format
					encodeFormat = RxSettings.getGN(settingKey, -1);

					if (doBreak)
					{
						break;
					}
				}

			}	// end of for()-loop

			// -1 means no part was found; the result is then an empty list.
			if (encodeFormat > -1)
			{
				cImageOpList = decodePreprocessingSettings(sb.toString(), encodeFormat);

			}


		}

		return cImageOpList;
	}


	/**
	 * resolve given string to CImageOp-list.
	 *
	 * @param encodedSetting create operation-list from this string. every operation is separated with ";" and parts of operation with ":"
	 * @param encodeFormat version of the encoding used in the string.
	 * @return list of CImageOP objects resolved from given string.
	 */
	private static LinkedList<CImageOp> decodePreprocessingSettings(String encodedSetting, int encodeFormat)
	{
		LinkedList<CImageOp> imageOpList = new LinkedList<CImageOp>();

		switch (encodeFormat)
		{
			case ENCODE_STRING_VERSION_1:
				// A trailing ";" produces no empty final element because split drops trailing
				// empty strings.
				String[] operations = encodedSetting.split(SEPARATOR_OPERATION);
				// got operation param/params splited by ;
				for (String opString : operations)
				{
					CImageOp op = parseImageOp(opString);
					if (op != null)
					{
						imageOpList.add(op);
					}
				}

				break;

			default:
				RxLogWriter.writeLogMsg("PreprocessParamCoder: internal error: unknown encode-format: " + encodeFormat);
		}

		return imageOpList;
	}

	/**
	 * resolve image operation from given string.
	 * its like this: opcode:paramtype=paramvalue:...
	 * params that are not of the form type=value are skipped.
	 *
	 * @param operationString given string eg. "13:1=0.5"
	 * @return new CImageOp or null for an empty string.
	 */
	private static CImageOp parseImageOp(String operationString)
	{
		CImageOp op = null;

		int len = operationString.length();

		if (len > 0)
		{
			String[] arr = operationString.split(SEPARATOR_PARAM);
			// at least operation code must found, otherwise do nothing
			if (arr.length > 0)
			{
				// A non-numeric code becomes operation 0 rather than being skipped.
				int opCode = strToInt(arr[0]);
				op = new CImageOp(opCode);
				if (arr.length > 1)
				{
					for (int i = 1; i < arr.length; i++)
					{
						String[] params = arr[i].split(SEPARATOR_PARAM_VALUE);
						if (params.length == 2)
						{
							op.setParam(strToInt(params[0]), strToDouble(params[1]));
						}
					}
				}
			}
		}

		return op;
	}


	private static int strToInt(String val)
	{
		int res = 0;
		try
		{
			res = Integer.parseInt(val);
		}
		catch (NumberFormatException e)
		{
			/*
			 * we did not get integer-value; log it and use 0 instead of failing.
			 */
			RxLogWriter.writeLogMsg("PreprocessParamCoder: internal error: strToInt failed");
		}

		return res;
	}

	private static double strToDouble(String val)
	{
		double res = 0.0;
		try
		{
			res = Double.parseDouble(val);
		}
		catch (NumberFormatException e)
		{
			/*
			 * we did not get double-value; log it and use 0 instead of failing.
			 */
			RxLogWriter.writeLogMsg("PreprocessParamCoder: internal error: strToDouble failed");
		}

		return res;
	}
}
