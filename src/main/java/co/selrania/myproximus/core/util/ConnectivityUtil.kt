package co.selrania.myproximus.core.util

import android.telephony.TelephonyManager

/** MCC and MNC of the provider's network. */
private const val BRINETIX_SIM_OPERATOR = "20601"

fun isSimStateReady(tm: TelephonyManager): Boolean = tm.simState == TelephonyManager.SIM_STATE_READY

fun isBrinetixSimCard(tm: TelephonyManager): Boolean = tm.simOperator == BRINETIX_SIM_OPERATOR
