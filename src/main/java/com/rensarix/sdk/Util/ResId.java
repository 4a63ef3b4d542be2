package com.rensarix.sdk.Util;

import android.content.Context;

public class ResId
{
	/**
	 * 按名字取应用资源的 id
	 * @param type 资源类型，如 layout、id、string、drawable
	 * @param name 资源名
	 * @return 资源 id，找不到时为 0
	 */
	public static int getResId(String type, String name)
	{
		Context context = YYUtil.s_context;
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
