/*
 * Shows saved past search queries and returns a chosen or typed query to the activity that started
 * it. onCreate closes the screen at once unless full mode is enabled; otherwise it binds views,
 * builds the history adapter, wires listeners, then fills the list. A submitted query is recorded
 * through HistoryManager, and the screen finishes with RESULT_OK and the query as an extra.
 * Removing or clearing entries, or emptying the text field, rereads history so the clear-history
 * row shows only while entries exist.
 */
package com.cymero.musicplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymero.musicplayer.adapters.SearchHistoryAdapter
import com.cymero.musicplayer.utils.AppConfigManager
import com.cymero.musicplayer.utils.HistoryManager

class SearchActivity : CymeRoActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var searchEditText: EditText
    private lateinit var btnClearSearch: ImageButton
    private lateinit var searchRecyclerView: RecyclerView
    private lateinit var clearHistoryContainer: View
    private lateinit var btnClearHistory: TextView

    private lateinit var historyAdapter: SearchHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView skips every later step, so no lateinit view or adapter
        // is touched on a screen that is closing.
        if (!AppConfigManager.isFullModeEnabled(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_search)

        // Order matters: views must be bound before listeners use them, and the adapter must exist
        // before loadHistory calls updateData, or a lateinit access throws.
        initViews()
        setupRecyclerView()
        setupListeners()
        loadHistory()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        searchEditText = findViewById(R.id.searchEditText)
        btnClearSearch = findViewById(R.id.btnClearSearch)
        searchRecyclerView = findViewById(R.id.searchRecyclerView)
        clearHistoryContainer = findViewById(R.id.clearHistoryContainer)
        btnClearHistory = findViewById(R.id.btnClearHistory)
    }

    private fun setupRecyclerView() {
        searchRecyclerView.layoutManager = LinearLayoutManager(this)
        // The first callback records the query and returns it, the second deletes it and refreshes
        // the list, and the third copies it into the field for editing.
        historyAdapter = SearchHistoryAdapter(
            emptyList(),
            { query ->
                HistoryManager.addQuery(this, query)
                sendResultAndFinish(query)
            },
            { query ->
                HistoryManager.removeQuery(this, query)
                loadHistory()
            },
            { query ->
                searchEditText.setText(query)
                // Puts the cursor after the last character, e.g. position 4 for "jazz".
                searchEditText.setSelection(query.length)
            }
        )
        searchRecyclerView.adapter = historyAdapter
    }

    private fun loadHistory() {
        // History is reread on every call, so the list reflects any add or removal made through
        // HistoryManager.
        val history = HistoryManager.getHistory(this)
        historyAdapter.updateData(history)
        
        if (history.isEmpty()) {
            clearHistoryContainer.visibility = View.GONE
        } else {
            clearHistoryContainer.visibility = View.VISIBLE
        }
    }

    private fun setupListeners() {
        btnBack.setOnClickListener {
            hideKeyboard()
            finish()
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnClearSearch.visibility = if (!s.isNullOrEmpty()) View.VISIBLE else View.GONE
                // Typing does not filter the list; only an empty field triggers a reload of the
                // full history.
                if (s.isNullOrEmpty()) {
                    loadHistory()
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        btnClearSearch.setOnClickListener {
            searchEditText.text.clear()
            loadHistory()
        }

        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimming turns "  jazz " into "jazz" and an all-space entry into an empty
                // string, which the next check rejects.
                val query = searchEditText.text.toString().trim()
                if (query.isNotEmpty()) {
                    hideKeyboard()
                    HistoryManager.addQuery(this, query)
                    sendResultAndFinish(query)
                }
                true
            } else {
                false
            }
        }

        btnClearHistory.setOnClickListener {
            HistoryManager.clearHistory(this)
            loadHistory()
        }
    }

    private fun sendResultAndFinish(query: String) {
        val resultIntent = Intent().apply {
            // The caller reads the query back under this key.
            putExtra("SEARCH_QUERY", query)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }
}
