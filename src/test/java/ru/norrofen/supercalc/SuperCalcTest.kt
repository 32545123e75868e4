/*
 * Drives MainActivity under Robolectric by clicking visible buttons by their label, then asserts
 * on the views, toasts, dialogs and shared preferences that result. The top-level press helper
 * finds the first shown Button whose text matches, clicks it and idles the main looper, so posted
 * work finishes before the next key. enter and login build on press. Some tests call NativeBridge
 * functions directly. Launch presses the keys named in a system property and prints the input,
 * result and latest toast.
 */
package ru.norrofen.supercalc

import android.app.AlertDialog
import android.os.Looper
import android.view.*
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import stubs.LoginServer

@RunWith(RobolectricTestRunner::class)
class SuperCalcTest {
    /**
     * Re-read on each access. Tests that write here before first touching activity rely on the
     * lazy activity below being built after the write.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("supercalc", android.content.Context.MODE_PRIVATE)
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * Throws ClassCastException if the latest dialog is not an AlertDialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Presses the mode and the key of each character; returns the result. */
    private fun enter(mode: String, keys: String): String {
        // Opens the menu, picks the mode, then presses one button per character. For example, "1="
        // presses "1" then "=", so keys with multi-character labels cannot be typed this way.
        press(activity, "☰", mode, *keys.map { it.toString() }.toTypedArray())
        return text(R.id.resultView)
    }

    /** Signs in through the open dialog; returns the toast. */
    private fun login(email: String, password: String): String {
        // Expects the dialog view to be a LinearLayout whose first two children are the email and
        // password fields.
        val fields = shadowOf(dialog).view as LinearLayout
        (fields.getChildAt(0) as EditText).setText(email)
        (fields.getChildAt(1) as EditText).setText(password)
        // Clearing first makes the loop below wait for the toast this click produces, not an
        // earlier one.
        ShadowToast.reset()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls up to 1000 times at 10 ms, about ten seconds, and idles each time so a reply
        // posted from another thread can show its toast.
        repeat(1000) { if (toast == null) { Thread.sleep(10); idle() } }
        return toast
    }

    @Test
    fun startRestoresTheSession() {
        // Seeded before the activity is first read on the next line, so start-up sees a saved
        // session.
        prefs.edit().putString("token", "t").putString("name", "anna").commit()
        assertTrue(shown(R.id.tableCalc) && !shown(R.id.tableMath) && !shown(R.id.menuPanel))
        // Expects the saved name "anna" to show as "A" on the profile button.
        assertEquals("A", text(R.id.btnProfile))
    }

    @Test
    fun menuButtonToggles() {
        press(activity, "☰")
        assertTrue(shown(R.id.menuPanel) && !shown(R.id.mainContent))
        press(activity, "☰")
        assertTrue(!shown(R.id.menuPanel) && shown(R.id.mainContent))
    }

    @Test
    fun modeSwitchShowsItsTableAndHintAndClears() {
        assertEquals("4", enter("Калькулятор", "2+2="))
        // Joins the result and the input so one assertion checks that both were cleared by the
        // switch.
        assertEquals("", enter("Уравнение", "") + text(R.id.inputField))
        assertTrue(shown(R.id.tableMath) && !shown(R.id.tableCalc))
        assertEquals("x^2-4=0", activity.findViewById<EditText>(R.id.inputField).hint)
    }

    @Test
    fun keypadTypesDeletesAndClears() {
        // "⌫" removes the trailing "8", leaving "7+".
        press(activity, "7", "+", "8", "⌫")
        assertEquals("7+", text(R.id.inputField))
        press(activity, "=", "C")
        assertEquals("", text(R.id.inputField) + text(R.id.resultView))
        // In equation mode "=" is typed into the input and gives no result.
        assertEquals("", enter("Уравнение", "x=1"))
        assertEquals("x=1", text(R.id.inputField))
    }

    @Test
    fun calculates() = assertEquals("6", enter("Калькулятор", "2+2*2="))

    @Test
    fun solvesAnEquation() = assertEquals("x = -2; x = 2", enter("Уравнение", "x^2-4=0▶"))

    @Test
    fun solvesASystem() = assertEquals("x = 3; y = 2", enter("Система", "x+y=5;x-y=1▶"))

    @Test
    fun solvesAnInequality() = assertEquals("x ∈ (2; +∞)", enter("Неравенство", "x>2▶"))

    @Test
    fun simplifies() = assertEquals("x^2+2*x+1", enter("Упростить", "(x+1)^2▶"))

    @Test
    fun badInputShowsErrorAndEmptyInputCostsNoQuota() {
        // The first ▶ runs on empty input. Then "x=1" is typed and solved.
        assertEquals("x = 1", enter("Система", "▶x=1▶"))
        assertEquals("Ошибка", enter("Калькулятор", "1/0="))
    }

    @Test
    fun guestQuotaIsOneCounterWithCeilingsPerMode() {
        // A single guest counter is shared across modes: after one calculator use, the inequality
        // solve returns nothing and shows the limit toast.
        assertEquals("1", enter("Калькулятор", "1="))
        assertEquals("", enter("Неравенство", "x>2▶"))
        assertEquals("Лимит на сегодня исчерпан. Купите лицензию.", toast)
        // The calculator still accepts nine more uses, ten in total, and the next one, on the
        // following line, is refused.
        assertEquals("111111111", enter("Калькулятор", "1=".repeat(9)))
        assertEquals("", enter("Калькулятор", "2="))
    }

    @Test
    fun licenseItemTellsOfTheCheck() {
        press(activity, "☰", "Лицензия")
        assertTrue(shown(R.id.mainContent))
        assertEquals("Лицензия: проверка ключа...", toast)
    }

    @Test
    fun signInTellsOfNoConnectionOrAWrongPasswordThenSavesTheSession() {
        press(activity, "👤")
        // No server is running yet, so sign-in fails with a network-error toast.
        assertTrue(login("anna@mail.ru", "secret").startsWith("Ошибка сети: "))
        // Registered before start. LoginServer compares the posted password with this pair's first
        // value.
        LoginServer.accounts["anna@mail.ru"] = "secret" to "anna"
        val server = LoginServer.start()
        try {
            press(activity, "☰", "Профиль")
            assertEquals("Неверный логин или пароль", login("anna@mail.ru", "wrong"))
            press(activity, "👤")
            assertEquals("Добро пожаловать, anna!", login("anna@mail.ru", "secret"))
        } finally {
            // Frees port 443 at once, even when an assertion failed.
            server.stop(0)
        }
        assertEquals("A", text(R.id.btnProfile))
        assertEquals("anna", prefs.getString("name", null))
        assertTrue(prefs.getString("token", "")!!.isNotEmpty())
        // Once signed in, two inequality solves in a row both return results.
        assertEquals("x ∈ (2; +∞)", enter("Неравенство", "x>2▶"))
        assertEquals("x ∈ (3; +∞)", enter("Неравенство", "x>3▶"))
    }

    @Test
    fun signOutForgetsTheSession() {
        prefs.edit().putString("token", "t").putString("name", "anna").commit()
        press(activity, "A")
        assertEquals("Имя: anna", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Sign-out clears every key, both the token and the name.
        assertTrue(prefs.all.isEmpty())
        assertEquals("👤", text(R.id.btnProfile))
        assertEquals("Вы вышли", toast)
    }

    /** NativeBridge: inputs and what solve gives them, in pairs. */
    private fun check(solve: (String) -> String, vararg cases: String) =
        cases.toList().chunked(2).forEach { (input, result) -> assertEquals(input, result, solve(input)) }

    /**
     * Each pair is a function and an input it must reject with IllegalArgumentException. The input
     * doubles as the assertion message.
     */
    @Test
    fun inputThatCantBeTakenThrows() = listOf<Pair<(String) -> String, String>>(
        NativeBridge::evaluate to "1/0", NativeBridge::evaluate to "x",
        NativeBridge::simplify to "1/x", NativeBridge::solveEquation to "x^2-4",
        NativeBridge::solveSystem to "x*y=1;x=1", NativeBridge::solveInequality to "x=2"
    ).forEach { (solve, input) -> assertThrows(input, IllegalArgumentException::class.java) { solve(input) } }

    /**
     * A double root such as in x^2-2*x+1 is listed once, as "x = 1".
     */
    @Test
    fun equationWithNoRootsEveryXADoubleRootOrThree() = check(NativeBridge::solveEquation,
        "x^2+1=0", "Нет решений", "x=x", "x — любое число", "x^2-2*x+1=0", "x = 1", "x^3-6*x^2+11*x=6", "x = 1; x = 2; x = 3")

    @Test
    fun systemWithNoneOrInfinitelyManySolutions() = check(NativeBridge::solveSystem,
        "x+y=1;x+y=2", "Нет решений", "x+y=1;2*x+2*y=2", "Бесконечно много решений")

    /**
     * "<" gives open ends and ">=" gives closed ones. "(x-3)^2<=0" holds only where the square is
     * zero, giving {3}.
     */
    @Test
    fun inequalityIntervalEnds() = check(NativeBridge::solveInequality, "x^2-4<0", "x ∈ (-2; 2)",
        "x^2>=4", "x ∈ (-∞; -2] ∪ [2; +∞)", "(x-3)^2<=0", "x ∈ {3}", "x^2+1<0", "Нет решений", "x^2+1>0", "x ∈ (-∞; +∞)")
}

/** The start: MainActivity as its host starts it, pressing the shown Buttons that -Dkeys names. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Splits on spaces and drops empty pieces, so -Dkeys="2 + 2 =" presses four buttons and an
        // unset property presses none.
        press(activity, *System.getProperty("keys", "").split(" ").filter { it.isNotEmpty() }.toTypedArray())
        val text = { id: Int -> activity.findViewById<TextView>(id).text }
        println("input: ${text(R.id.inputField)}\nresult: ${text(R.id.resultView)}\ntoast: ${ShadowToast.getTextOfLatestToast()}")
    }
}

/**
 * Depth-first over the view tree, collecting Buttons in child order. Other leaf views add nothing.
 */
fun View.buttons(): List<Button> =
    if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).buttons() } else listOfNotNull(this as? Button)

fun press(activity: MainActivity, vararg keys: String) = keys.forEach { key ->
    activity.window.decorView.buttons().first { it.isShown && it.text.toString() == key }.performClick()
    idle()
}

/**
 * Runs the tasks queued on the main looper, so click handlers' posted work is done before
 * returning.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
