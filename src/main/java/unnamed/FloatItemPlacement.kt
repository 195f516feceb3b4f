package unnamed

import com.evlania.apple.view.FloatCircleItemView

/*
 * Each item sits centred in the expanded menu; these move it off the centre by the given offsets.
 * Items 1 and 2 take the top corners, 5 and 6 the bottom ones, 3 goes above the centre and 4 below.
 */

fun FloatCircleItemView.placeAsItem1(horizontal: Int, vertical: Int) = placeAt(-horizontal, -vertical)

fun FloatCircleItemView.placeAsItem2(horizontal: Int, vertical: Int) = placeAt(horizontal, -vertical)

fun FloatCircleItemView.placeAsItem3(vertical: Int) = placeAt(0, -vertical)

fun FloatCircleItemView.placeAsItem4(vertical: Int) = placeAt(0, vertical)

fun FloatCircleItemView.placeAsItem5(horizontal: Int, vertical: Int) = placeAt(-horizontal, vertical)

fun FloatCircleItemView.placeAsItem6(horizontal: Int, vertical: Int) = placeAt(horizontal, vertical)

private fun FloatCircleItemView.placeAt(dx: Int, dy: Int) {
    translationX = dx.toFloat()
    translationY = dy.toFloat()
}
