/*
 * Gathers small stateless helpers for string concatenation, StringBuilder chaining, hash mixing,
 * span and layout arithmetic, and thin wrappers over Android views and logging. Other helpers wrap
 * OkHttp's dispatcher, OkGo cache keys, SQLite statements and SpUtils user data. The functions
 * share no state and can be called in any order. Many of them append to a StringBuilder passed in
 * by the caller, so that builder stays changed after the call. JvmName sets the name of the class
 * Java callers see to StringFormat.
 */
@file:JvmName("StringFormat")

package app.util.format

import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.sqlite.db.SupportSQLiteDatabase
import modules.base.lib.core.http.ApiEnvironment
import app.label.LabelPair
import app.mine.badge.display.BadgeEntry
import app.reflect.TypeInfo
import app.transfer.model.CoroutineUtils
import com.androidx.lv.base.bean.VideoBean
import com.androidx.lv.base.utils.SpUtils
import com.androidx.lv.base.utils.UiUtils
import com.miveza.mh.ui.mine.activity.BadgeCategory
import com.gyf.immersionbar.ImmersionBar
import com.lzy.okgo.request.PostRequest
import com.lzy.okgo.request.base.Request
import java.lang.reflect.Type
import java.util.HashMap
import java.util.Objects
import kotlin.jvm.internal.Intrinsics
import kotlin.jvm.internal.Ref
import kotlin.math.sin
import kotlin.text.Regex
import okhttp3.Call
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * StringBuilder.append writes the text "null" for a null String, so newBuilderWith(null) holds
 * "null", not an empty string.
 */
fun newBuilderWith(first: String?): StringBuilder = StringBuilder().append(first)

fun newBuilderTwo(first: String?, second: String?): StringBuilder = StringBuilder().append(first).append(second)

fun newBuilderThree(first: String?, second: String?, third: String?): StringBuilder = StringBuilder().append(first).append(second).append(third)

fun newBuilderWithIntSuffix(prefix: String?, number: Int, suffix: String?): StringBuilder =
    StringBuilder().append(prefix).append(number).append(suffix)

fun newBuilderWithLongSuffix(prefix: String?, number: Long, suffix: String?): StringBuilder =
    StringBuilder().append(prefix).append(number).append(suffix)

fun newBuilderFiveParts(p1: String?, n: Int, p2: String?, n2: Int, suffix: String?): StringBuilder =
    StringBuilder().append(p1).append(n).append(p2).append(n2).append(suffix)

/**
 * Integer division truncates. For example, with screenWidth 1080, sizeType 3 and dp2px(20)
 * returning 60, the result is (1080 - 60) / 3 = 340. A sizeType of 0 throws ArithmeticException.
 */
fun calcSpanSize(dpValue: Int, screenWidth: Int, sizeType: Int): Int = (screenWidth - UiUtils.dp2px(dpValue)) / sizeType

/**
 * Multiplying before dividing keeps precision. With 1000 px left, multiplier 3 and divisor 7, the
 * result is 3000 / 7 = 428, while dividing first would give 142 * 3 = 426. A large product can
 * overflow Int.
 */
fun scaledSpanSize(dpValue: Int, screenWidth: Int, multiplier: Int, divisor: Int): Int =
    (screenWidth - UiUtils.dp2px(dpValue)) * multiplier / divisor

/**
 * Long division drops the fraction, so 2500 / 1000 appends 2. A divisor of 0 throws
 * ArithmeticException.
 */
fun appendQuotient(dividend: Long, divisor: Long, builder: StringBuilder, suffix: String?): String =
    builder.append(dividend / divisor).append(suffix).toString()

/**
 * Kotlin's String?.plus turns a null on either side into "null", so joinStrings(null, "x") returns
 * "nullx"; the join helpers below follow the same rule.
 */
fun joinStrings(a: String?, b: String?): String = a + b

fun joinInt(a: String?, b: Int): String = a + b

fun joinIntMiddle(a: String?, b: Int, c: String?): String = a + b + c

fun joinLong(a: String?, b: Long, c: String?): String = a + b + c

fun joinLong2(a: String?, b: Long): String = a + b

fun joinObject(a: String?, b: Any?): String = a + b

fun joinUri(a: String?, b: Uri?): String = a + b

fun joinFragment(a: String?, b: Fragment?, c: String?): String = a + b + c

/**
 * The pattern is compiled again on every call. The replacement follows regex replacement syntax,
 * so "$" and "\" in it are treated specially, not copied literally.
 */
fun regexReplace(pattern: String, input: String, replacement: String): String = pattern.toRegex().replace(input, replacement)

fun joinCharMiddle(a: String?, b: Char, c: String?): String = a + b + c

fun joinThree(a: String?, b: String?, c: String?): String = a + b + c

fun appendTextAndString(text: String, builder: StringBuilder, suffix: String?): String = builder.append(text.toString()).append(suffix).toString()

fun appendStringChar(builder: StringBuilder, msg: String?, char: Char): String = builder.append(msg).append(char).toString()

fun appendTwoStrings(builder: StringBuilder, a: String?, b: String?): String = builder.append(a).append(b).toString()

fun appendIntString(builder: StringBuilder, intPart: Int, strPart: String?): String = builder.append(intPart).append(strPart).toString()

fun appendIntChar(builder: StringBuilder, intPart: Int, charPart: Char): String = builder.append(intPart).append(charPart).toString()

fun appendThreeStrings(builder: StringBuilder, s1: String?, s2: String?, s3: String?): String = builder.append(s1).append(s2).append(s3).toString()

fun appendBoolChar(builder: StringBuilder, b: Boolean, char: Char): String = builder.append(b).append(char).toString()

/**
 * Performs one step of a combined hash, with silent Int overflow. For example, "a" (hashCode 97)
 * with hash 0 and multiplier 31 gives 3007.
 */
fun hashStringMix(value: String, hash: Int, multiplier: Int): Int = (value.hashCode() + hash) * multiplier

fun hashIntMix(value: Int, hash: Int, multiplier: Int): Int = (value.hashCode() + hash) * multiplier

/**
 * Long.hashCode XORs the upper and lower 32 bits, so 1L shl 32 hashes to 1 before mixing.
 */
fun hashLongMix(value: Long, hash: Int, multiplier: Int): Int = (value.hashCode() + hash) * multiplier

/**
 * Returns nothing; the result is only visible through the caller's builder. The same holds for the
 * other Unit-returning append helpers.
 */
fun appendStrLongStr(b: StringBuilder, a: String?, l: Long, c: String?) {
    b.append(a).append(l).append(c)
}

fun appendStrCharStr(b: StringBuilder, a: String?, char: Char, c: String?) {
    b.append(a).append(char).append(c)
}

fun appendThreeStr(b: StringBuilder, a: String?, c: String?, d: String?) {
    b.append(a).append(c).append(d)
}

fun appendFourStr(b: StringBuilder, a: String?, c: String?, d: String?, e: String?) {
    b.append(a).append(c).append(d).append(e)
}

fun initImmersionBar(bar: ImmersionBar, toolbar: Toolbar, needDark: Boolean) {
    bar.titleBar(toolbar).statusBarDarkFont(needDark).init()
}

/**
 * The cast routes the call to append(Object), which still writes "null" for a null value.
 */
fun appendNullableStringChar(b: StringBuilder, a: String?, char: Char): String = b.append(a as Any?).append(char).toString()

fun appendBoxedLongChar(b: StringBuilder, a: Long?, char: Char): String = b.append(a).append(char).toString()

fun appendCallName(call: ApiEnvironment, name: StringBuilder, b: String?): String = name
    .append(call.describe())
    .append(b)
    .toString()

fun appendCallInfo(call: ApiEnvironment, name: StringBuilder, b: String?, status: Int, c: String?) {
    name
        .append(call.describe())
        .append(b)
        .append(status)
        .append(c)
}

fun appendCallNameInt(call: ApiEnvironment, name: StringBuilder, b: String?, status: Int): String = name
    .append(call.describe())
    .append(b)
    .append(status)
    .toString()

fun appendTypeInfo(info: TypeInfo, builder: StringBuilder): String = builder.append(info.describe()).toString()

/**
 * The context comes from parent, while root may be a different group. When attachToRoot is true
 * and root is non-null, LayoutInflater returns root instead of the inflated view.
 */
fun inflateLayout(parent: ViewGroup, layoutId: Int, root: ViewGroup?, attachToRoot: Boolean): View =
    LayoutInflater.from(parent.context).inflate(layoutId, root, attachToRoot)

/**
 * The price text is left in builder after the call, so reusing the same builder carries it into
 * later text.
 */
fun setCoverPrice(bean: VideoBean, builder: StringBuilder, suffix: String?, textView: TextView) {
    builder.append(bean.price).append(suffix)
    textView.text = builder.toString()
}

fun setJoinedText(a: String?, b: String?, textView: TextView) {
    textView.text = a + b
}

fun hashListMix(value: List<Any?>, hash: Int, multiplier: Int): Int = (value.hashCode() + hash) * multiplier

fun logUri(uri: Uri, build: StringBuilder, b: String?, logTag: String?) {
    Log.d(logTag, build.append(uri.toString()).append(b).toString())
}

fun logInt(message: String?, value: Int, logTag: String?) {
    Log.d(logTag, message + value)
}

fun freeWatchCount(): Int {
    val userInfo = SpUtils.getInstance().userInfo
    return userInfo.freeWatches
}

/**
 * Puts are applied in argument order, so when two keys are equal the later value wins; if k equals
 * k3, the entry holds value3. HashMap also accepts null keys.
 */
fun putFourEntries(
    value1: Int,
    map: HashMap<String?, Int?>,
    k: String?,
    value2: Int,
    k2: String?,
    value3: Int,
    k3: String?,
    value4: Int,
    k4: String?
) {
    map[k] = value1
    map[k2] = value2
    map[k3] = value3
    map[k4] = value4
}

/**
 * Statements run one at a time in order. If one throws, the ones before it stay applied unless the
 * caller opened a transaction around this call.
 */
fun execFourStatements(database: SupportSQLiteDatabase, sql1: String, sql2: String, sql3: String, sql4: String) {
    database.execSQL(sql1)
    database.execSQL(sql2)
    database.execSQL(sql3)
    database.execSQL(sql4)
}

/**
 * The pair passed in, which may be null, is the one added. The returned new pair is not put into
 * the list.
 */
fun addAndCreateLabel(list: MutableList<Any?>, pair: LabelPair?, first: String, second: String): LabelPair {
    list.add(pair)
    return LabelPair(first, second)
}

fun addBadgeEntry(title: String, category: BadgeCategory, list: MutableList<Any?>) {
    list.add(BadgeEntry(title, category))
}

fun userId(): Int = SpUtils.getInstance().userInfo.userId

/**
 * OkHttp's queuedCalls returns a snapshot, so this iterator does not see calls queued or finished
 * later. The same holds for runningCalls below.
 */
fun queuedCallsIterator(okHttpClient: OkHttpClient): Iterator<Call?> = okHttpClient.dispatcher.queuedCalls().iterator()

fun runningCallsIterator(okHttpClient: OkHttpClient): Iterator<Call?> = okHttpClient.dispatcher.runningCalls().iterator()

/**
 * The request tag is compared with equals, so a request with a null tag never matches.
 */
fun isTagMatch(call: Call, tag: String): Boolean = tag == call.request().tag()

/**
 * The key is plain concatenation, so a null part becomes "null" inside the key.
 */
fun <T> cacheKeyConcat(path: String?, a: String?, b: String?, request: PostRequest<T>): Request<T, PostRequest<T>> {
    return request.cacheKey(path + a + b)
}

fun <T> cacheKeyFromJson(json: JSONObject, build: StringBuilder, request: PostRequest<T>): PostRequest<T> {
    val key = build.append(json.toString()).toString()
    return request.cacheKey(key)
}

/**
 * The returned holder starts with a null element; result is only passed to the check.
 */
fun <T> newRefHolder(result: Any?): Ref.ObjectRef<T> {
    CoroutineUtils.checkResult(result)
    return Ref.ObjectRef()
}

/**
 * The builder keeps the appended stored string. An out-of-range position throws from the coverImg
 * lookup.
 */
fun coverImageAt(key: String?, builder: StringBuilder, videoBean: VideoBean, position: Int): Any? {
    builder.append(SpUtils.getInstance().getString(key))
    return videoBean.coverImg[position]
}

fun joinType(a: String?, b: Type?): String = a + b

/**
 * requireNonNull throws NullPointerException carrying message when value is null. value is only
 * checked; text is the string that gets trimmed.
 */
fun trimChecked(value: String?, message: String?, text: String): String {
    Objects.requireNonNull(value, message)
    return text.trim()
}

/**
 * Throws when value is null, reporting name as the parameter; only text is trimmed.
 */
fun trimWithCheck(value: String?, name: String?, text: String): String {
    Intrinsics.checkNotNullParameter(value, name)
    return text.trim()
}

fun appendIntStringInt(builder: StringBuilder, intPart: Int, strPart: String?, secondInt: Int): String =
    builder.append(intPart).append(strPart).append(secondInt).toString()

fun appendLongChar(builder: StringBuilder, longPart: Long, charPart: Char): String =
    builder.append(longPart).append(charPart).toString()

/**
 * The simple name is written twice. For a class Foo with b "(" and c ")", the builder gains
 * "Foo(Foo)".
 */
fun appendSimpleNames(clazz: Class<*>, a: StringBuilder, b: String?, c: String?): String =
    a.append(clazz.simpleName).append(b).append(clazz.simpleName).append(c).toString()

fun appendMixed(a: StringBuilder, v1: Int, b: String?, v2: Int, c: String?) {
    a.append(v1).append(b).append(v2).append(c)
}

/**
 * The capacity only sizes the initial buffer, which grows when exceeded. A negative capacity
 * throws NegativeArraySizeException.
 */
fun builderWithCapacity(capacity: Int, s1: String?, s2: String?, s3: String?): String =
    StringBuilder(capacity).append(s1).append(s2).append(s3).toString()

fun builderWithCapacityInt(capacity: Int, s1: String?, s2: String?, s3: String?, n: Int): String =
    StringBuilder(capacity).append(s1).append(s2).append(s3).append(n).toString()

fun builderFourParts(capacity: Int, s1: String?, s2: String?, s3: String?, s4: String?): String =
    StringBuilder(capacity).append(s1).append(s2).append(s3).append(s4).toString()

/**
 * Multiplication comes first. For example, a 3, b 100, c 4 and d 10 give 300 / 4 + 10 = 85. A c of
 * 0 throws ArithmeticException.
 */
fun proportionOffset(a: Int, b: Int, c: Int, d: Int): Int = a * b / c + d

/**
 * sin takes radians, so the result stays between c - |b| and c + |b|.
 */
fun sinScaleOffset(a: Double, b: Double, c: Double): Double = sin(a) * b + c

/**
 * For example, a 5, b 1, c 0.5 and d 2 give (5 - 1) * 0.5 + 2 = 4.
 */
fun lerpFloat(a: Float, b: Float, c: Float, d: Float): Float = (a - b) * c + d

/**
 * For example, ("w", 2, "h", 3) gives "w2h3".
 */
fun joinTwoInts(a: String?, b: Int, c: String?, d: Int): String = a + b + c + d

fun joinFiveParts(a: String?, b: Int, c: String?, d: Int, e: String?): String = a + b + c + d + e

// String.valueOf semantics: a null value counts as "null"
fun lengthPlus(value: String?, extra: Int): Int = value.toString().length + extra
