/*
 * Keeps the chosen colour theme id in shared preferences and resolves it, including older ids, to
 * a CymeRoTheme palette. It then repaints view trees by mapping near-black surfaces, strong reds,
 * near-white text and mid-grey text onto that palette. For the auto theme, extractAutoTheme builds
 * a palette from a bitmap, and setAutoLive blends each new palette into liveAutoSpec, which
 * getSpec returns while auto is selected. Each painted root gets a token tag, so a repeat call
 * with the same palette does nothing. Pre-theme colours are saved in view tags, so a later theme
 * still maps from the first colour seen on that view.
 */
package com.cymero.musicplayer.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.graphics.toColorInt
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cymero.musicplayer.R

object ThemeManager {
 private const val PREFS =
  "cymero_theme_prefs"

 private const val KEY_THEME =
  "app_theme"

 const val CLASSIC_RED =
  "classic_red"

 const val AUTO_COLORS =
  "auto_colors"

 /**
  * The FROST values are six-digit hex strings without alpha. theme() and toColorInt turn them into
  * opaque colours for the static auto palette and for the extraction fallbacks.
  */
 private const val FROST_DARK =
  "#1C242C"

 private const val FROST_CARD =
  "#28323C"

 private const val FROST_PRIMARY =
  "#8EADC2"

 private const val FROST_ACCENT =
  "#C5D6E2"

 private const val FROST_TEXT =
  "#F3F7FA"

 // Declared before themes, which lists this same instance.
 val frostAuto:CymeRoTheme =
  theme(
   AUTO_COLORS,
   "აუტო ფერები",
   FROST_DARK,
   FROST_CARD,
   FROST_PRIMARY,
   FROST_ACCENT,
   FROST_TEXT
  )

 /**
  * The order matters: getSpec falls back to themes.first(), which is CLASSIC_RED, and frostAuto is
  * the same instance held in the field above.
  */
 val themes =
  listOf(

   CymeRoTheme(
    CLASSIC_RED,"კლასიკური",

    Color.parseColor("#121212"),
    Color.parseColor("#1A1A1A"),

    Color.parseColor("#FF0000"),
    Color.parseColor("#E53935"),

    Color.WHITE
   ),

   theme(
    "midnight_blue",
    "შუაღამის ლურჯი",
    "#0B1E3B",
    "#1E2A4D",
    "#4F8CFF",
    "#7D3CFF",
    "#E6F0FF"
   ),

   theme(
    "forest_green",
    "ტყის მწვანე",
    "#081F15",
    "#1A2E24",
    "#22C55E",
    "#86EFAC",
    "#EBFFD2"
   ),

   theme(
    "soft_purple",
    "რბილი იისფერი",
    "#1A1033",
    "#2B1F4A",
    "#A855F7",
    "#DBB4FF",
    "#F3E8FF"
   ),

   theme(
    "sunset_orange",
    "მზის ჩასვლა",
    "#2A1A08",
    "#4A2E16",
    "#FF8A30",
    "#FFC107",
    "#FFF7E6"
   ),


   theme(
    "rose_pink",
    "ვარდისფერი",
    "#2A0F1F",
    "#4A1F3A",
    "#FF4D8B",
    "#FF90DB",
    "#FFE6F2"
   ),

   theme(
    "deep_teal",
    "ღრმა ფირუზი",
    "#0A1F2C",
    "#153949",
    "#14B8A6",
    "#5EEAD4",
    "#E6FFFA"
   ),

   theme(
    "charcoal_gray",
    "ნახშირის ნაცრისფერი",
    "#111827",
    "#1F2937",
    "#9CA3AF",
    "#CBD5E1",
    "#F3F4F6"
   ),


   theme(
    "indigo_blue",
    "ინდიგო",
    "#0B132B",
    "#1E2A54",
    "#6366F1",
    "#A4B4FC",
    "#E0E7FF"
   ),

   theme(
    "lavender_mist",
    "ლავანდა",
    "#1A1232",
    "#2E244A",
    "#A78BFA",
    "#C4B5FD",
    "#F5F3FF"
   ),

   theme(
    "aurora",
    "ავრორა",
    "#0F172A",
    "#1E293B",
    "#34D399",
    "#60A5FA",
    "#E2E8F0"
   ),

   frostAuto
 )

 /**
  * Prefixes each hex with FF after dropping the #, so every colour is fully opaque. For example,
  * "#1C242C" is parsed as "#FF1C242C". Malformed hex would make Color.parseColor throw while the
  * object is being initialised.
  */
 private fun theme(
  id:String,
  label:String,
  bg:String,
  card:String,
  primary:String,
  accent:String,
  text:String
 ):CymeRoTheme =
  CymeRoTheme(
   id,
   label,
   Color.parseColor("#FF" + bg.removePrefix("#")),
   Color.parseColor("#FF" + card.removePrefix("#")),
   Color.parseColor("#FF" + primary.removePrefix("#")),
   Color.parseColor("#FF" + accent.removePrefix("#")),
   Color.parseColor("#FF" + text.removePrefix("#"))
  )

 /**
  * Reads through the application context. Missing or unknown values become CLASSIC_RED, and listed
  * older ids are mapped to current ones; for example, a stored "violet" resolves to "soft_purple".
  */
 fun getThemeId(
  context:Context
 ):String{

  val app =
   context.applicationContext

  val raw =
   app.getSharedPreferences(
    PREFS,
    Context.MODE_PRIVATE
   ).getString(
    KEY_THEME,
    CLASSIC_RED
   ) ?: CLASSIC_RED

  return when {
   // The exact match is checked first, so current ids are never remapped.
   themes.any{ it.id==raw } ->
    raw

   raw=="soft_blue" ->
    "midnight_blue"

   raw=="soft_pink" ->
    "rose_pink"

   raw=="emerald" ->
    "forest_green"

   raw=="indigo" ->
    "midnight_blue"

   raw=="violet" ->
    "soft_purple"

   raw=="rose" ->
    "rose_pink"

   raw=="ocean_blue" ->
    "midnight_blue"

   raw=="soft_green" ->
    "forest_green"

   raw=="soft_lilac" ->
    "soft_purple"

   raw=="glass_purple" ->
    "soft_purple"

   raw=="glass_pink" ->
    "rose_pink"

   raw=="glass_green" ->
    "forest_green"

   raw=="glass_lilac" ->
    "soft_purple"

   else ->
    CLASSIC_RED
  }
 }

 /**
  * For auto, returns the live cover palette once setAutoLive has run, or otherwise the static
  * frostAuto. getThemeId already normalises the id, so the first() fallback is only a guard.
  */
 fun getSpec(
  context:Context
 ):CymeRoTheme{

  val id =
   getThemeId(context)

  if(id==AUTO_COLORS){
   return liveAutoSpec ?: frostAuto
  }

  return themes.find{

   it.id==id

  } ?: themes.first()
 }

 fun getThemeLabel(
  context:Context
 ):String =
  getThemeLabel(
   context,
   getThemeId(context)
  )

 /**
  * Any id not listed, including CLASSIC_RED itself and unknown strings, gets the classic label.
  */
 fun getThemeLabel(
  context:Context,
  themeId:String
 ):String =
  when(themeId){
   "midnight_blue" ->
    context.getString(R.string.theme_midnight_blue)

   "forest_green" ->
    context.getString(R.string.theme_forest_green)

   "soft_purple" ->
    context.getString(R.string.theme_soft_purple)

   "sunset_orange" ->
    context.getString(R.string.theme_sunset_orange)

   "rose_pink" ->
    context.getString(R.string.theme_rose_pink)

   "deep_teal" ->
    context.getString(R.string.theme_deep_teal)

   "charcoal_gray" ->
    context.getString(R.string.theme_charcoal_gray)

   "indigo_blue" ->
    context.getString(R.string.theme_indigo_blue)

   "lavender_mist" ->
    context.getString(R.string.theme_lavender_mist)

   "aurora" ->
    context.getString(R.string.theme_aurora)

   AUTO_COLORS ->
    context.getString(R.string.theme_auto)

   else ->
    context.getString(R.string.theme_classic)
  }

 fun isClassic(
  context:Context
 ):Boolean =
  getThemeId(context)==CLASSIC_RED

 fun isAuto(
  context:Context
 ):Boolean =
  getThemeId(context)==AUTO_COLORS

 /**
  * Stores the id without validating it; getThemeId normalises it on every read.
  */
 fun setThemeId(
  context:Context,
  themeId:String
 ){

  context.applicationContext
   .getSharedPreferences(
    PREFS,
    Context.MODE_PRIVATE
   )
   .edit()
   .putString(
    KEY_THEME,
    themeId
   )
   .apply()

  // Dropping the live palette makes the next auto cover start fresh instead of blending from
  // colours kept under the previous selection.
  liveAutoSpec=null

 }

 @Volatile
 private var liveAutoSpec:
  CymeRoTheme?=null

 /**
  * The first palette is adopted as-is, with its id and label forced to auto. Each later one moves
  * 38% of the way toward the incoming colours, so changes settle over several calls; for example,
  * a red channel of 20 moving toward 70 becomes 20 + 50 × 0.38 = 39.
  */
 fun setAutoLive(
  incoming:CymeRoTheme
 ){

  val prev =
   liveAutoSpec

  liveAutoSpec =
   if(prev==null){
    incoming.copy(
     id=AUTO_COLORS,
     label=frostAuto.label
    )
   } else{
    lerpTheme(
     prev,
     incoming,
     0.38f
    )
   }

 }

 fun extractAutoTheme(
  bitmap:Bitmap
 ):CymeRoTheme?{

  if(
   bitmap.isRecycled ||
   bitmap.width<2 ||
   bitmap.height<2
  ) return null

  // The width is fixed at 36, and the height keeps the aspect ratio, clamped to 16..48. A 1000×500
  // bitmap gives 36 × 500 / 1000 = 18, while a 500×2000 bitmap gives 144, which is clamped to 48.
  val maxDim=36

  val sh=
   (bitmap.height*maxDim/bitmap.width)
    .coerceIn(16,48)

  val scaled=
   try{
    // createScaledBitmap returns the source when the size already matches, which is why the
    // finally block checks identity before recycling.
    Bitmap.createScaledBitmap(
     bitmap,
     maxDim,
     sh,
     true
    )
   } catch(e:Exception){
    return null
   }

  return try{

   var sumR=0L
   var sumG=0L
   var sumB=0L
   var count=0

   // bestSat starts at -1, so the first counted pixel always replaces this fallback.
   var satColor=FROST_PRIMARY.toColorInt()
   var bestSat=-1f

   val pixels=
    IntArray(scaled.width*scaled.height)

   scaled.getPixels(
    pixels,
    0,
    scaled.width,
    0,
    0,
    scaled.width,
    scaled.height
   )

   for(px in pixels){

    if(Color.alpha(px)<200) continue

    val r=Color.red(px)
    val g=Color.green(px)
    val b=Color.blue(px)

    val mx=maxOf(r,g,b)
    val mn=minOf(r,g,b)

    // Near-black and near-white pixels are dropped, as are mostly transparent ones above, so none
    // of them affect the average or the accent candidate.
    if(
     mx<18 ||
     mn>245
    ) continue

    sumR+=r
    sumG+=g
    sumB+=b
    count++

    FloatArray(3).also{ hsv ->

     Color.RGBToHSV(r,g,b,hsv)

     // Saturation times value favours pixels that are both vivid and bright. The strict > keeps
     // the earliest pixel when scores tie.
     val sb=hsv[1]*hsv[2]

     if(sb>bestSat){

      bestSat=sb
      satColor=Color.rgb(r,g,b)

     }
    }
   }

   // At least 24 usable pixels out of at most 36 × 48 are required; otherwise no palette is
   // produced. The finally block still recycles the scaled copy.
   if(count<24) return null

   val avgR=
    (sumR/count).toInt().coerceIn(0,255)

   val avgG=
    (sumG/count).toInt().coerceIn(0,255)

   val avgB=
    (sumB/count).toInt().coerceIn(0,255)

   val avg=Color.rgb(avgR,avgG,avgB)

   // Both surfaces keep the average hue; the card uses value 0.21 against 0.14 for the window, so
   // cards sit slightly lighter.
   val windowBg=
    frostSurface(
     avg,
     0.14f
    )

   val card=
    frostSurface(
     avg,
     0.21f
    )

   val accentSrc=
    if(bestSat>=0.12f)
     satColor
    else
     avg

   val primary=
    frostAccent(
     accentSrc,
     0.72f
    )

   val accent=
    frostAccent(
     accentSrc,
     0.84f
    )

   // Relative luminance below 0.45 counts as a dark background and gets the light FROST text;
   // otherwise near-black text is used.
   val text=
    if(luminance(windowBg)<0.45f)
     FROST_TEXT.toColorInt()
    else
     "#FF1A1A1A".toColorInt()

   CymeRoTheme(
    AUTO_COLORS,
    frostAuto.label,
    windowBg,
    card,
    primary,
    accent,
    text
   )

  } finally{

   if(
    scaled!==bitmap &&
    !scaled.isRecycled
   ){
    scaled.recycle()
   }

  }
 }

 /**
  * View.setTag with a key requires an application resource id, which is why these keys are R.id
  * values.
  */
 private val KEY_THEME_APPLIED =
  R.id.yp_theme_applied

 private val TAG_TREE_HOOKED =
  R.id.yp_theme_hooked

 private val KEY_ORIGINAL_BG =
  R.id.yp_theme_original_bg

 private val KEY_ORIGINAL_FG =
  R.id.yp_theme_original_fg

 fun apply(
  activity:Activity
 ){
  // Like any setTheme call, this only affects views inflated after it runs.
  activity.setTheme(
   R.style.Theme_CymeRo
  )
 }

 fun install(
  activity:FragmentActivity
 ){

  // The theme is checked once, at install. If classic is active then, no callback is registered,
  // even if the theme changes later.
  if(isClassic(activity))
   return

  // Passing true also covers nested child fragments. Each resumed fragment's view goes through
  // applyToView, whose token check skips views already painted with the same palette.
  activity.supportFragmentManager

   .registerFragmentLifecycleCallbacks(
    object:
     FragmentManager
     .FragmentLifecycleCallbacks(){

     override fun onFragmentResumed(
      fm:FragmentManager,
      fragment:Fragment
     ){

      fragment.view?.let{

       applyToView(
        activity,
        it
       )

      }

     }

    },
    true
   )

 }

 fun applyToDecor(
  activity:Activity
 ){

  val spec=
   getSpec(activity)

  if(spec.id==CLASSIC_RED)
   return

  val decor=
   activity.window.decorView

  val token=
   paintToken(spec)

  // The decor view and the content view carry separate tokens; the content view's token is set
  // inside applyToView.
  if(
   decor.getTag(
    KEY_THEME_APPLIED
   )==token
  ) return

  decor.setTag(
   KEY_THEME_APPLIED,
   token
  )

  activity.window
   .setBackgroundDrawable(
    ColorDrawable(
     spec.windowBg
    )
   )

  // The status and navigation bars share the window background colour.
  activity.window
   .statusBarColor=
   spec.windowBg

  activity.window
   .navigationBarColor=
   spec.windowBg

  val content=
   activity.findViewById<View>(
    android.R.id.content
   )

  content?.setBackgroundColor(
   spec.windowBg
  )

  content?.let{

   applyToView(
    activity,
    it
   )

  }

 }

 fun applyToView(
  context:Context,
  root:View
 ){

  val spec=
   getSpec(context)

  if(spec.id==CLASSIC_RED)
   return

  val token=
   paintToken(spec)

  // When the token already matches, the whole subtree is skipped, including any newly added
  // children.
  if(
   root.getTag(
    KEY_THEME_APPLIED
   )==token
  ) return

  root.setTag(
   KEY_THEME_APPLIED,
   token
  )

  paintView(
   root,
   spec
  )

 }

 private fun paintToken(
  spec:CymeRoTheme
 ):String =
  if(spec.id==AUTO_COLORS){

   spec.id +
   ":" +
   spec.windowBg +
   ":" +
   spec.card +
   ":" +
   spec.primary

  } else{
   spec.id
  }

 /**
  * Sets the player style and window colours only. No views are repainted, and this happens for
  * classic too.
  */
 fun applyPlayerWindow(
  activity:Activity
 ){

  activity.setTheme(
   R.style.Theme_CymeRo_Player
  )

  val spec=
   getSpec(activity)

  activity.window
   .setBackgroundDrawable(
    ColorDrawable(
     spec.windowBg
    )
   )

  activity.window
   .statusBarColor=
   spec.windowBg

  activity.window
   .navigationBarColor=
   spec.windowBg

 }

 /**
  * Applies theme without
  * re-painting media views.
  */
 fun applyPlayerChrome(
  activity:Activity
 ){

  val spec=
   getSpec(activity)

  activity.window
   .setBackgroundDrawable(
    ColorDrawable(
     spec.windowBg
    )
   )

  activity.window
   .statusBarColor=
   spec.windowBg

  activity.window
   .navigationBarColor=
   spec.windowBg

  // The root background is set even for classic; the tree repaint below runs only for other
  // themes.
  activity.findViewById<View>(
   R.id.rootLayout
  )?.setBackgroundColor(
   spec.windowBg
  )

  if(spec.id!=CLASSIC_RED){

   activity.findViewById<View>(
    R.id.rootLayout
   )?.let{

    applyToView(
     activity,
     it
    )

   }
  }

  // The player containers are forced to black after the repaint. paintView skips them by id, so no
  // theme colour reaches them.
  activity.findViewById<View>(
   R.id.playerContainer
  )?.setBackgroundColor(
   Color.BLACK
  )

  activity.findViewById<View>(
   R.id.videoHost
  )?.setBackgroundColor(
   Color.BLACK
  )

 }

 private fun paintView(
  view:View,
  spec:CymeRoTheme
 ){

  if(
   shouldSkipMedia(view)
  ){
   // Returning here also skips every descendant, because the child recursion comes later in the
   // method.
   return
  }

  when(view){

   is SwipeRefreshLayout -> {

    view.setBackgroundColor(
     spec.windowBg
    )

    view
     .setProgressBackgroundColorSchemeColor(
      spec.card
     )

   }

   is RecyclerView,
   is FragmentContainerView -> {

    view.setBackgroundColor(
     spec.windowBg
    )

   }

   is CardView -> {

    // Unlike plain backgrounds, a card whose original colour maps to nothing still gets spec.card.
    val orig=
     originalColor(
      view,
      KEY_ORIGINAL_BG,
      view.cardBackgroundColor.defaultColor
     )

    view.setCardBackgroundColor(
     mapColor(
      orig,
      spec
     ) ?: spec.card
    )

   }

   is TextView -> {

    applyText(
     view,
     spec
    )

   }

   else -> {

    applyBackground(
     view,
     spec
    )

   }
  }

  // The tag keeps it to one listener per RecyclerView. Rows attached later are painted with the
  // spec captured on this pass, or with auto colours, the latest cover palette.
  if(
   view is RecyclerView &&
   view.getTag(
    TAG_TREE_HOOKED
   ) != true
  ){

   view.setTag(
    TAG_TREE_HOOKED,
    true
   )

   view.addOnChildAttachStateChangeListener(

    object:
     RecyclerView
     .OnChildAttachStateChangeListener{

     override fun onChildViewAttachedToWindow(
      child:View
     ){

      paintView(
       child,
       if(spec.id==AUTO_COLORS) liveAutoSpec ?: spec else spec
      )

     }

     override fun onChildViewDetachedFromWindow(
      child:View
     ){}

    }
   )

  }

  // Children are painted with the same spec; RecyclerView rows already attached are handled here,
  // not by the listener.
  if(view is ViewGroup){

   for(i in 0 until view.childCount){

    paintView(
     view.getChildAt(i),
     spec
    )

   }

  }
 }

 /**
  * Matches image, player and web views by type, plus three container ids.
  */
 private fun shouldSkipMedia(
  view:View
 ):Boolean{

  if(
   view is ImageView ||
   view is PlayerView ||
   view is WebView
  ){
   return true
  }

  return when(view.id){

   R.id.playerContainer,
   R.id.videoHost,
   R.id.playerView ->
    true

   else ->
    false

  }

 }

 private fun applyBackground(
  view:View,
  spec:CymeRoTheme
 ){

  // Only solid ColorDrawable and GradientDrawable backgrounds are mapped. A GradientDrawable
  // without a solid colour, and any other drawable type, is left unchanged.
  when(val bg=view.background){

   is ColorDrawable -> {

    val orig=
     originalColor(
      view,
      KEY_ORIGINAL_BG,
      bg.color
     )

    val mapped=
     mapColor(
      orig,
      spec
     ) ?: return

    view.setBackgroundColor(
     mapped
    )

   }

   is GradientDrawable -> {

    val orig=
     originalColor(
      view,
      KEY_ORIGINAL_BG,
      bg.color?.defaultColor
       ?: return
     )

    val mapped=
     mapColor(
      orig,
      spec
     ) ?: return

    // mutate() keeps the colour change from reaching other views that share this drawable's
    // constant state.
    bg.mutate()

    bg.setColor(
     mapped
    )

   }
  }
 }

 private fun applyText(
  view:TextView,
  spec:CymeRoTheme
 ){

  val orig=
   originalColor(
    view,
    KEY_ORIGINAL_FG,
    view.currentTextColor
   )

  // Near-white text becomes spec.text, mid-grey becomes the accent and strong red becomes the
  // primary; any other text colour is kept. The background is mapped either way.
  when{

   isWhiteish(orig) ->
    view.setTextColor(
     spec.text
    )

   isMutedGray(orig) ->
    view.setTextColor(
     spec.accent
    )

   isAccentRed(orig) ->
    view.setTextColor(
     spec.primary
    )

  }

  applyBackground(
   view,
   spec
  )

 }

 /**
  * The first call records the current colour; later calls return that saved value. For example,
  * red text painted blue by one theme is still treated as red when the next theme is applied.
  */
 private fun originalColor(
  view:View,
  key:Int,
  fallback:Int
 ):Int{

  val saved=
   view.getTag(key) as? Int

  if(saved!=null)
   return saved

  view.setTag(
   key,
   fallback
  )

  return fallback

 }

 /**
  * Red is tested first. Dark surfaces are split at a brightest channel of 22: #121212 (18) maps to
  * windowBg, while #1A1A1A (26) maps to card. Every other colour returns null.
  */
 private fun mapColor(
  orig:Int,
  spec:CymeRoTheme
 ):Int?{

  return when{

   isAccentRed(orig) ->
    spec.primary

   isDarkSurface(orig) -> {

    val brightness=
     maxOf(
      Color.red(orig),
      Color.green(orig),
      Color.blue(orig)
     )

    if(brightness<=22)
     spec.windowBg
    else
     spec.card

   }

   else -> null

  }
 }

 /**
  * Counts any non-transparent colour whose brightest channel is at most 56 and whose channel
  * spread is at most 18. For example, #1E1E1E qualifies, but #28323C (max 60) does not.
  */
 private fun isDarkSurface(
  c:Int
 ):Boolean{

  val a=Color.alpha(c)

  if(a==0)
   return false

  val r=Color.red(c)
  val g=Color.green(c)
  val b=Color.blue(c)

  val mx=maxOf(r,g,b)
  val mn=minOf(r,g,b)

  return mx<=56 &&
   mx-mn<=18

 }

 /**
  * For example, #E53935 (229, 57, 53) and #FF0000 both qualify.
  */
 private fun isAccentRed(
  c:Int
 ):Boolean =
  Color.red(c)>=200 &&
   Color.green(c)<=80 &&
   Color.blue(c)<=80

 private fun isWhiteish(
  c:Int
 ):Boolean =
  Color.red(c)>=230 &&
   Color.green(c)>=230 &&
   Color.blue(c)>=230

 /**
  * Needs a brightest channel from 120 to 200 with a spread of at most 20; for example, #9E9E9E
  * (158) qualifies.
  */
 private fun isMutedGray(
  c:Int
 ):Boolean{

  val r=Color.red(c)
  val g=Color.green(c)
  val b=Color.blue(c)

  val mx=maxOf(r,g,b)
  val mn=minOf(r,g,b)

  return mx in 120..200 &&
   mx-mn<=20

 }

 private fun lerpTheme(
  from:CymeRoTheme,
  to:CymeRoTheme,
  t:Float
 ):CymeRoTheme =
  CymeRoTheme(
   AUTO_COLORS,
   frostAuto.label,
   lerpColor(
    from.windowBg,
    to.windowBg,
    t
   ),
   lerpColor(
    from.card,
    to.card,
    t
   ),
   lerpColor(
    from.primary,
    to.primary,
    t
   ),
   lerpColor(
    from.accent,
    to.accent,
    t
   ),
   lerpColor(
    from.text,
    to.text,
    t
   )
  )

 /**
  * Alpha is dropped, so the result is always opaque, and each channel is truncated toward zero
  * before clamping.
  */
 private fun lerpColor(
  a:Int,
  b:Int,
  t:Float
 ):Int{

  val x=t.coerceIn(0f,1f)

  val r=
   (Color.red(a)+
    (Color.red(b)-Color.red(a))*x)
    .toInt()
    .coerceIn(0,255)

  val g=
   (Color.green(a)+
    (Color.green(b)-Color.green(a))*x)
    .toInt()
    .coerceIn(0,255)

  val bl=
   (Color.blue(a)+
    (Color.blue(b)-Color.blue(a))*x)
    .toInt()
    .coerceIn(0,255)

  return Color.argb(
   255,
   r,
   g,
   bl
  )

 }

 /**
  * Hue is kept. Saturation is scaled by 0.42 and clamped to 0.12..0.32, and value is set to minV
  * clamped to 0.10..0.28; pure red, for example, ends at saturation 0.32.
  */
 private fun frostSurface(
  color:Int,
  minV:Float
 ):Int{

  val hsv=
   FloatArray(3)

  Color.colorToHSV(
   color,
   hsv
  )

  hsv[1]=
   (hsv[1]*0.42f)
    .coerceIn(0.12f,0.32f)

  hsv[2]=
   minV.coerceIn(0.10f,0.28f)

  return Color.HSVToColor(
   255,
   hsv
  )

 }

 /**
  * Saturation becomes 0.72s + 0.18, clamped to 0.35..0.62, so s = 1 gives 0.62 and s = 0 gives
  * 0.35. A grey source has hue 0, so its accent comes out reddish.
  */
 private fun frostAccent(
  color:Int,
  v:Float
 ):Int{

  val hsv=
   FloatArray(3)

  Color.colorToHSV(
   color,
   hsv
  )

  hsv[1]=
   (hsv[1]*0.72f+0.18f)
    .coerceIn(0.35f,0.62f)

  hsv[2]=
   v.coerceIn(0.62f,0.88f)

  return Color.HSVToColor(
   255,
   hsv
  )

 }

 private fun luminance(
  color:Int
 ):Float{

  val r=
   Color.red(color)/255f

  val g=
   Color.green(color)/255f

  val b=
   Color.blue(color)/255f

  // The weighted sum of the 0..1 channels lies in the range 0..1, and the channels are not
  // gamma-linearised.
  return 0.2126f*r +
   0.7152f*g +
   0.0722f*b

 }
}
