package com.bratemex.memory.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 联系人列表旁的字母索引: "A".."Z" and "#" in one column, each letter an equal share of the height.
 * Touching or dragging over a letter marks it and reports it; setTouchIndex marks one from outside.
 */
class WordsNavigationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val words = ('A'..'Z').map { it.toString() } + "#"
    private var touchIndex = -1//被标记的字母
    private var listener: OnWordsChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * resources.displayMetrics.scaledDensity//12sp
        textAlign = Paint.Align.CENTER
    }

    // wrap_content 时宽度为两个字宽
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((paint.textSize * 2).toInt(), widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val itemHeight = height.toFloat() / words.size
        for (i in words.indices) {
            paint.color = if (i == touchIndex) Color.parseColor("#2F80ED") else Color.parseColor("#666666")
            paint.isFakeBoldText = i == touchIndex
            // 文字基线: 格子中心下移半个字高
            canvas.drawText(words[i], width / 2f, itemHeight * (i + 0.5f) + paint.textSize / 3, paint)
        }
    }

    // A press always reports its letter; a drag reports only when it moves onto another letter.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val index = (event.y * words.size / height).toInt()
        if (index in words.indices && (event.action == MotionEvent.ACTION_DOWN ||
                    event.action == MotionEvent.ACTION_MOVE && index != touchIndex)
        ) {
            touchIndex = index
            invalidate()
            listener?.wordsChange(words[index])
        }
        return true
    }

    //标记字母, 列表滚动时调用
    fun setTouchIndex(word: String) {
        touchIndex = words.indexOf(word)
        invalidate()
    }

    fun setOnWordsChangeListener(listener: OnWordsChangeListener) {
        this.listener = listener
    }

    interface OnWordsChangeListener {
        fun wordsChange(words: String)
    }
}
