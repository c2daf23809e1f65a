/*
 * Runs a search over bus services and stops and shows the combined hits in one list. Text events
 * from the search view wait until typing has paused for 700 ms, then go to onSearchTextChanged.
 * That method empties the shared searchResponse lists, shows progress and asks DBModelHelper for
 * matches. Each result callback goes through mergeResults, which refills those same lists and
 * posts a list refresh. The current term lives in searchTerm. It is saved with the instance state,
 * restored in onCreate and replayed into the search view once the menu is built, and onDestroy
 * disposes the query subscription.
 */
package sg.melvora.sgnextbus.activity

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.SearchManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SearchSectionAdapter
import ads.AppLog
import ads.DBModelHelper
import com.jakewharton.rxbinding3.appcompat.SearchViewQueryTextEvent
import com.jakewharton.rxbinding3.appcompat.queryTextChangeEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_search_all.*
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import sg.melvora.sgnextbus.R
import sg.melvora.sgnextbus.model.Service
import sg.melvora.sgnextbus.model.Stop
import sg.melvora.sgnextbus.network.model.response.SearchResponse
import java.util.concurrent.TimeUnit

class SearchAllActivity : AppCompatActivity() {

    /**
     * The object handed to the adapter in onCreate is never replaced; only its lists are cleared
     * and refilled in place, so one adapter serves every query.
     */
    private val searchResponse = SearchResponse()
    private var searchTerm = ""
    private val disposables = CompositeDisposable()

    /**
     * Fades the results list from its current background color to `to` over 150 ms. The list
     * background must be a ColorDrawable for the cast below to succeed.
     */
    private fun animateBackground(to: Int) {
        val listView = findViewById<RecyclerView>(R.id.searchResults)
        val background: ColorDrawable = listView.background as ColorDrawable
        val colorFrom: Int = background.color
        val colorTo: Int = to

        ValueAnimator.ofInt(colorFrom, colorTo).apply {
            // ArgbEvaluator blends each color channel separately. Stepping the packed int instead
            // would pass through unrelated colors, for example on the way from 0 to an opaque
            // gray.
            setEvaluator(ArgbEvaluator())

            addUpdateListener { animator ->
                this@SearchAllActivity.findViewById<RecyclerView>(R.id.searchResults)
                    .setBackgroundColor(animator.animatedValue as Int)
            }
            duration = 150

        }.start()
    }


    /**
     * Hide the keyboard if it is visible.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With nothing focused, a new View stands in so there is always a view to take a window
        // token from.
        var view = currentFocus
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    public override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)  // disable transition anim
    }

    companion object {
        private const val TAG = "SearchAllActivity"
        private const val SEARCH_TERM_KEY = "KEY_SEARCH_TERM"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_all)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // onSaveInstanceState always writes this key, so a non-null bundle carries it; the term is
        // replayed into the search view in onCreateOptionsMenu.
        savedInstanceState?.run { searchTerm = getString(SEARCH_TERM_KEY)!!
        }

        val adapter = SearchSectionAdapter(searchResponse)
        searchResults.setHasFixedSize(true)
        searchResults.adapter = adapter
        searchResults.layoutManager = LinearLayoutManager(this)
        searchResults.itemAnimator = DefaultItemAnimator()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_search_all, menu)

        // Associate searchable configuration with the SearchView
        val searchItem = menu.findItem(R.id.action_search)
        // Collapsing the search view, whether by the back key or its own return button, leaves the
        // activity rather than showing an empty toolbar.
        MenuItemCompat.setOnActionExpandListener(searchItem, object : MenuItemCompat.OnActionExpandListener {
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                // Treat system back key like the return button in the search view
                onBackPressed()
                hideKeyboard()
                // Returning false suppresses the collapse, so the search box stays open while the
                // activity finishes.
                return false
            }

            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                return true
            }
        })

        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView


        // Immediately reveal search box
        searchItem.expandActionView()
        // Submits the restored term, so after recreation the box shows it again; on a fresh launch
        // the term is empty.
        searchView.setQuery(searchTerm, true)

        // Get SearchView autocomplete object.
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        // Observe query events
        val d = searchView.queryTextChangeEvents()
            .debounce(700, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onSearchTextChanged(it) }

        // Held so onDestroy can stop query events from reaching an activity that is gone.
        disposables.add(d)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * Each new query first wipes the visible results and fades the list to transparent (color 0).
     * An empty term then stops with the empty-state background. Any other term starts one search
     * that reports through up to three callbacks.
     */
    private fun onSearchTextChanged(event: SearchViewQueryTextEvent): Unit {
        searchTerm = event.queryText.toString()
        searchResponse.serviceList?.clear()
        searchResponse.stopList?.clear()
        searchResults.adapter?.notifyDataSetChanged()
        progress.visibility = View.VISIBLE
        emptyText.visibility = View.INVISIBLE
        animateBackground(0)

        if (searchTerm.isEmpty()) {
            // Reset search
            searchResponse.serviceList?.clear()
            searchResponse.stopList?.clear()
            searchResults.adapter?.notifyDataSetChanged()
            animateBackground(ContextCompat.getColor(this, R.color.item_empty_bg))
            progress.visibility = View.GONE
            return
        }

        AppLog.breadcrumb(TAG, "Searching for ... $searchTerm")
        // Each query gets its own flag, captured by its callbacks. Whichever result arrives first
        // clears the lists and the later one appends. For example, 3 services then 5 stops end as
        // 8 rows.
        var firstSearch = true  // Clear old results only on the first search callback

        DBModelHelper.searchServicesAndStopIncludingAddress(this, searchTerm,
            stopsResultHandler = { stopList ->
                mergeResults(this, null, stopList, firstSearch)
                firstSearch = false
            },
            servicesResultHandler = { serviceList ->
                mergeResults(this, serviceList, null, firstSearch)
                firstSearch = false
            },
            completionHandler = {
                mergeResults(this, null, null, firstSearch, isError = true)
            }
        )
    }


    /**
     * Appends whichever list is non-null, clearing both first when reset is set. The refresh is
     * posted through the list view so the adapter is notified on the UI thread, whatever thread
     * the callback came from.
     */
    private fun mergeResults(activity: SearchAllActivity, serviceList: List<Service>?, stopList: List<Stop>?, reset: Boolean, isError: Boolean = false) {
        if (reset) {
            searchResponse.serviceList?.clear()
            searchResponse.stopList?.clear()
        }
        serviceList?.run { searchResponse.serviceList?.addAll(serviceList) }
        stopList?.run { searchResponse.stopList?.addAll(stopList) }
        activity.findViewById<RecyclerView>(R.id.searchResults).post({
            refreshResultsView(isError)
        })
    }

    /**
     * The isError path, used by the completion handler, only hides the progress bar and keeps the
     * rows merged so far. Otherwise the empty text appears when services plus stops total 0, for
     * example 0 + 0.
     */
    private fun refreshResultsView(isError: Boolean) {
        if (isError) {
            findViewById<MaterialProgressBar>(R.id.progress).visibility = View.GONE

        } else {
            searchResults.adapter?.notifyDataSetChanged()
            val resultCount = (searchResponse.serviceList?.size ?: 0) + (searchResponse.stopList?.size ?: 0)
            emptyText.visibility = if (resultCount > 0) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }


    override fun onResume() {
        AppLog.breadcrumb(TAG, "View")
        super.onResume()
    }

    /**
     * Stores the latest term for onCreate to restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SEARCH_TERM_KEY, searchTerm)
    }
}
