/*
 * Runs a single-screen calculator whose input is typed on keypad buttons and solved by
 * NativeBridge in one of five modes, with an optional login that removes a daily solve limit.
 * onCreate binds the views, restores the token and name from the "supercalc" preferences, and
 * wires the menu, profile and keypad buttons. Keypad presses go through bindTable to
 * onButtonClick, which on "=" or "▶" asks checkLimit before calling the NativeBridge function for
 * currentMode. doLogin posts over HTTPS on a worker thread, then returns to the UI thread to store
 * the token and name and relabel the profile button, and logout clears them again.
 */
package ru.norrofen.supercalc

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Keeps every view reference and all session state in fields; all handlers run on the main thread,
 * except the network part of doLogin.
 */
class MainActivity : AppCompatActivity() {

    // UI
    private lateinit var inputField: EditText
    private lateinit var resultView: TextView
    private lateinit var menuPanel: ScrollView
    private lateinit var mainContent: LinearLayout
    private lateinit var tableCalc: TableLayout
    private lateinit var tableMath: TableLayout

    // State
    private var token: String? = null
    private var userName: String? = null
    /**
     * Holds one of "calc", "eq", "sys", "ineq" or "simp", and selects the visible keypad, the
     * input hint and which NativeBridge function solves the input.
     */
    private var currentMode = "calc"
    /**
     * Counts solves granted on solveDate to a user without a token; it is shared by all modes and
     * kept only in memory, not in preferences.
     */
    private var solveCountToday = 0
    /**
     * Holds the yyyy-MM-dd day that solveCountToday belongs to; checkLimit compares it with
     * today's date.
     */
    private var solveDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        inputField = findViewById(R.id.inputField)
        resultView = findViewById(R.id.resultView)
        menuPanel = findViewById(R.id.menuPanel)
        mainContent = findViewById(R.id.mainContent)
        tableCalc = findViewById(R.id.tableCalc)
        tableMath = findViewById(R.id.tableMath)

        // Load saved session
        val prefs = getSharedPreferences("supercalc", Context.MODE_PRIVATE)
        token = prefs.getString("token", null)
        userName = prefs.getString("name", null)
        if (userName != null) {
            // Labels the profile button with the saved name's first character, uppercased.
            findViewById<Button>(R.id.btnProfile).text = userName!![0].uppercase()
        }

        // Warm up the native library; failures are ignored
        try { NativeBridge.evaluate("0") } catch (_: Exception) {}

        // Menu button toggles panel
        findViewById<Button>(R.id.btnMenu).setOnClickListener {
            // Keeps the menu panel and the main content mutually exclusive, so exactly one of them
            // is visible after each press.
            if (menuPanel.visibility == View.GONE) {
                menuPanel.visibility = View.VISIBLE
                mainContent.visibility = View.GONE
            } else {
                menuPanel.visibility = View.GONE
                mainContent.visibility = View.VISIBLE
            }
        }

        // Profile button
        findViewById<Button>(R.id.btnProfile).setOnClickListener {
            if (token != null) showProfileDialog() else showLoginDialog()
        }

        // Menu items
        val menuItems = mapOf(
            R.id.menuCalc to "calc",
            R.id.menuEq to "eq",
            R.id.menuSys to "sys",
            R.id.menuIneq to "ineq",
            R.id.menuSimp to "simp"
        )
        // Each menu entry passes its mode string to switchMode.
        for ((id, mode) in menuItems) {
            findViewById<Button>(id).setOnClickListener { switchMode(mode) }
        }
        // Closes the menu panel first, then applies the same login-or-profile choice as the
        // profile button.
        findViewById<Button>(R.id.menuProfile).setOnClickListener {
            menuPanel.visibility = View.GONE
            mainContent.visibility = View.VISIBLE
            if (token != null) showProfileDialog() else showLoginDialog()
        }
        findViewById<Button>(R.id.menuLicense).setOnClickListener {
            menuPanel.visibility = View.GONE
            mainContent.visibility = View.VISIBLE
            Toast.makeText(this, "Лицензия: проверка ключа...", Toast.LENGTH_SHORT).show()
        }

        // Bind buttons
        bindTable(tableCalc, false)
        // Only the math keypad gets isMath true, so only there does "=" insert an equation sign
        // instead of starting a solve.
        bindTable(tableMath, true)
    }

    /**
     * Sets currentMode, returns from the menu to the main content, and shows the calc keypad only
     * in "calc" mode and the math keypad in every other mode.
     */
    private fun switchMode(mode: String) {
        currentMode = mode
        menuPanel.visibility = View.GONE
        mainContent.visibility = View.VISIBLE

        if (mode == "calc") {
            tableCalc.visibility = View.VISIBLE
            tableMath.visibility = View.GONE
        } else {
            tableCalc.visibility = View.GONE
            tableMath.visibility = View.VISIBLE
        }

        inputField.hint = when (mode) {
            "calc" -> "2+2*2"
            "eq" -> "x^2-4=0"
            "sys" -> "x+y=5;x-y=1"
            "ineq" -> "x>2"
            "simp" -> "(x+1)^2"
            else -> ""
        }
        // Clears the input and the result, so an expression from the previous mode is not solved
        // under the new one.
        inputField.setText("")
        resultView.text = ""
    }

    /**
     * Wires only Buttons that sit directly in a TableRow child of the table and skips other views.
     * The label is read at click time, so a renamed button sends its new text.
     */
    private fun bindTable(table: TableLayout, isMath: Boolean) {
        for (i in 0 until table.childCount) {
            val row = table.getChildAt(i)
            if (row is TableRow) {
                for (j in 0 until row.childCount) {
                    val child = row.getChildAt(j)
                    if (child is Button) {
                        child.setOnClickListener {
                            val text = child.text.toString()
                            if (isMath && text == "=") {
                                inputField.append("=")
                            } else {
                                onButtonClick(text)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the counter when the day changes, then grants the request at once for a logged-in
     * user, or counts it against a limit of 1 for "sys" and "ineq" and 10 for other modes.
     * Example: a logged-out user solves one "calc" today, so the count is 1; a "sys" request then
     * fails because 1 < 1 is false. The callback runs synchronously on every path.
     */
    private fun checkLimit(mode: String, callback: (Boolean) -> Unit) {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(Date())
        if (solveDate != today) { solveDate = today; solveCountToday = 0 }
        val limit = if (mode == "sys" || mode == "ineq") 1 else 10
        // Returns before the counter changes, so solves by a logged-in user are not counted.
        if (token != null) { callback(true); return }
        if (solveCountToday < limit) {
            solveCountToday++
            callback(true)
        } else {
            runOnUiThread {
                Toast.makeText(this, "Лимит на сегодня исчерпан. Купите лицензию.", Toast.LENGTH_LONG).show()
            }
            callback(false)
        }
    }

    /**
     * Builds a two-field form; the login text is trimmed but the password is sent exactly as
     * typed.
     */
    private fun showLoginDialog() {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32,16,32,16) }
        val loginInput = EditText(this).apply { hint = "Email или никнейм" }
        val passInput = EditText(this).apply { hint = "Пароль"; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        layout.addView(loginInput)
        layout.addView(passInput)
        AlertDialog.Builder(this)
            .setTitle("Вход в SuperCalc")
            .setView(layout)
            .setPositiveButton("Войти") { _, _ -> doLogin(loginInput.text.toString().trim(), passInput.text.toString()) }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Does all network I/O on a new Thread and touches fields and views only inside runOnUiThread.
     */
    private fun doLogin(login: String, password: String) {
        Thread {
            try {
                // Sends a form-encoded body with the fields email and password; the login goes in
                // the email field even when it is a nickname.
                val body = "email=${URLEncoder.encode(login,"UTF-8")}&password=${URLEncoder.encode(password,"UTF-8")}"
                val conn = URL("https://login-server.example/api/login.php").openConnection() as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Reads the body on status 200 and the error stream otherwise. If there is no
                // error stream, a plain message is used, which then fails JSON parsing and is
                // reported by the inner catch.
                val resp = if (conn.responseCode == HttpsURLConnection.HTTP_OK) conn.inputStream.bufferedReader().use { it.readText() }
                    else conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "Ошибка ${conn.responseCode}"
                conn.disconnect()
                runOnUiThread {
                    try {
                        // Expects a JSON object with a boolean "success"; if that key is missing
                        // the code throws and reaches the catch below.
                        val json = JSONObject(resp)
                        if (json.getBoolean("success")) {
                            token = json.getString("token")
                            // Uses user.name from the response when that object is present, and
                            // otherwise falls back to the typed login.
                            userName = json.optJSONObject("user")?.getString("name") ?: login
                            getSharedPreferences("supercalc", Context.MODE_PRIVATE).edit()
                                .putString("token", token).putString("name", userName).apply()
                            findViewById<Button>(R.id.btnProfile).text = userName!![0].uppercase()
                            Toast.makeText(this, "Добро пожаловать, $userName!", Toast.LENGTH_SHORT).show()
                        } else Toast.makeText(this, json.optString("error","Ошибка входа"), Toast.LENGTH_SHORT).show()
                    } catch(ex: Exception) { Toast.makeText(this, "Ошибка: ${ex.message}", Toast.LENGTH_SHORT).show() }
                }
            } catch(ex: Exception) {
                // Catches connection, write and read failures that happen before the UI-thread
                // hop.
                runOnUiThread { Toast.makeText(this, "Ошибка сети: ${ex.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * On "Выйти", clears the whole "supercalc" preferences file and resets the in-memory token and
     * name, so checkLimit counts solves again.
     */
    private fun showProfileDialog() {
        AlertDialog.Builder(this)
            .setTitle("Профиль")
            .setMessage("Имя: $userName")
            .setPositiveButton("Выйти") { _,_ ->
                token = null; userName = null
                getSharedPreferences("supercalc", Context.MODE_PRIVATE).edit().clear().apply()
                findViewById<Button>(R.id.btnProfile).text = "👤"
                Toast.makeText(this, "Вы вышли", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Закрыть", null)
            .show()
    }

    private fun onButtonClick(text: String) {
        when (text) {
            "=", "▶" -> {
                val expr = inputField.text.toString()
                // Empty input returns before checkLimit, so it uses none of the daily limit.
                if (expr.isEmpty()) return
                // The limit is counted before solving, so a solve that throws still uses one of
                // the day's allowed solves.
                checkLimit(currentMode) { allowed ->
                    if (allowed) {
                        try {
                            // Shows the NativeBridge result for the current mode; any exception
                            // from the native call shows "Ошибка" instead.
                            resultView.text = when (currentMode) {
                                "eq" -> NativeBridge.solveEquation(expr)
                                "sys" -> NativeBridge.solveSystem(expr)
                                "calc" -> NativeBridge.evaluate(expr)
                                "ineq" -> NativeBridge.solveInequality(expr)
                                "simp" -> NativeBridge.simplify(expr)
                                else -> "?"
                            }
                        } catch (e: Exception) { resultView.text = "Ошибка" }
                    }
                }
            }
            "C" -> { inputField.setText(""); resultView.text = "" }
            "⌫" -> { val s = inputField.text.toString(); if (s.isNotEmpty()) inputField.setText(s.dropLast(1)) }
            else -> inputField.append(text)
        }
    }
}
