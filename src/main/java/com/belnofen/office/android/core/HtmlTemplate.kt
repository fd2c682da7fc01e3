/*
 * Builds a complete standalone HTML page around an already rendered document body, joining a
 * stylesheet for scrolling, A4-paged, sheet and slide layouts (with night and editing looks) to an
 * inline script that the host app drives by calling its global functions. wrap escapes the title,
 * lowercases the RenderMode name into the body's data-mode attribute, and interpolates both, plus
 * the body, into one raw string. On load, the script reads data-mode to paginate, show the first
 * slide or show the first sheet, then reports counts through window.PreviewBridge. Editing helpers
 * snapshot a baseline and later return changes as JSON, while dirty and selection state go out
 * through window.EditorBridge.
 */
package com.belnofen.office.android.core

/**
 * Holds no state, so each wrap call is independent and returns a fresh page string. Runtime values
 * such as __zoom, __selCell, __baseline and __deletedBlocks live in the generated script, with one
 * set per loaded page, and are lost when the page reloads.
 */
object HtmlTemplate {
    /**
     * The body goes verbatim inside div#doc with no escaping, so the caller must pass finished
     * HTML that follows the script's conventions: an integer data-p on each editable paragraph,
     * data-cell references such as B12 with the original value in data-v, data-row on sheet rows,
     * data-path on each .sheet and .slide, .shape[data-shape-id] boxes holding a JSON array of
     * paragraph texts in data-v, and #textBody for plain text. With the default SCROLL mode the
     * load handler matches none of its branches, so #doc stays one flowing column and fitLayout
     * changes nothing.
     */
    fun wrap(body: String, title: String, mode: RenderMode = RenderMode.SCROLL): String {
        // Only the title passes through TextUtil.escapeHtml before it goes into the title element;
        // the body and the mode name are inserted as they are.
        val escapedTitle = TextUtil.escapeHtml(title)
        // The CSS selectors and the load handler compare data-mode with the exact strings paged,
        // slides and sheets, so a RenderMode constant takes effect only if its name lowercases to
        // one of them; SCROLL becomes scroll, which matches none. fitLayout and the scroll
        // listener read the same attribute later, and the listener sends onPageChanged only in
        // paged mode.
        val modeName = mode.name.lowercase()
        // Kotlin interpolates every dollar sign followed by a name or brace in this raw string, so
        // the template must contain no others. Worked numbers from the script: setZoom clamps to
        // 0.5–3, so setZoom(4) gives 3; on a 410px viewport, fitLayout scales pages by
        // (410-16)/794 ≈ 0.496; paginate labels pages like 3 / 7 and moves a node to a new page
        // once it overflows the body by more than 2px, unless it is alone; a 16px font reads as 24
        // half-points, and editorFontSize(1) turns 24 into 26, written as 17.3px; B12 splits into
        // column B and row 12.
        return """
<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=5">
<title>$escapedTitle</title>
<style>
  :root { color-scheme: light; }
  html, body { margin: 0; padding: 0; background: #f2f6f5; }
  html.night { background: #111614; }
  body { font-family: -apple-system, "Noto Serif CJK SC", "Songti SC", Georgia, serif; color: #16211f; }
  body.night { background: #111614; color: #e6ebe9; }
  #doc { max-width: 820px; margin: 16px auto 40px; background: #fff; padding: 48px 56px;
         box-shadow: 0 1px 3px rgba(0,0,0,.14), 0 6px 18px rgba(20,30,50,.07);
         border-radius: 2px; line-height: 1.75;
         overflow-wrap: break-word; word-break: break-word; }
  body.night #doc { background: #171d1c; box-shadow: none; }
  h1, h2, h3, h4, h5, h6 { font-family: -apple-system, "Noto Sans CJK SC", "PingFang SC", sans-serif;
         line-height: 1.35; margin: 1.2em 0 .6em; color: #0f1a18; }
  body.night h1, body.night h2, body.night h3, body.night h4, body.night h5, body.night h6 { color: #f2f4f8; }
  h1 { font-size: 1.9em; } h2 { font-size: 1.5em; } h3 { font-size: 1.25em; }
  p { margin: 0 0 .85em; }
  a { color: #0f766e; }
  body.night a { color: #6fd3c7; }
  .align-center { text-align: center; }
  .align-right { text-align: right; }
  .align-justify { text-align: justify; }
  table { border-collapse: collapse; width: 100%; margin: .8em 0; font-size: .92em;
          font-family: -apple-system, "Noto Sans CJK SC", sans-serif; }
  th, td { border: 1px solid #d3e0de; padding: 6px 9px; vertical-align: top; }
  th { background: #f0f6f5; font-weight: 600; }
  tr:nth-child(even) td { background: #f9fcfb; }
  body.night th, body.night td { border-color: #2e3a38; }
  body.night th { background: #1e2726; }
  body.night tr:nth-child(even) td { background: #1a2221; }
  img { max-width: 100%; height: auto; display: block; margin: .6em auto; }
  .page-break { page-break-after: always; height: 0; }
  .sheet-title { margin: 2em 0 .4em; font-family: -apple-system, "PingFang SC", sans-serif;
                 font-size: 1.15em; color: #0f766e; }
  .sheet-wrap { overflow-x: auto; }
  .text { white-space: pre-wrap; font-family: ui-monospace, "SF Mono", Menlo, monospace; font-size: 13px; }
  .warn { max-width: 820px; margin: 0 auto 12px; padding: 10px 14px; background: #fff7e6;
          border: 1px solid #ffd591; color: #7a4a00; font-size: 13px; border-radius: 6px;
          font-family: -apple-system, "PingFang SC", sans-serif; }
  .empty { color: #7f8f8c; text-align: center; padding: 60px 0; }
  body.editing .page-body:focus { outline: 2px solid rgba(15,118,110,.35); outline-offset: 4px; }
  body.editing [data-p]:focus { background: rgba(15,118,110,.06); }
  body.editing .page-body { cursor: text; caret-color: #0f766e; }
  body.editing ::selection { background: rgba(15,118,110,.18); }
  body.editing .page { height: auto !important; min-height: 1123px; }
  body.editing .page-body { height: auto !important; overflow: visible; }
  body.editing [data-p]:hover { background: rgba(15,118,110,.035); }
  body.editing .new-block, body.editing p:not([data-p]) { border-left: 2px solid rgba(15,118,110,.28); padding-left: 6px; }

  /* ---------- simple editing: sheets / slides / text ---------- */
  .shape p { margin: 0; }
  body.editing-sheet [data-cell] { cursor: text; }
  body.editing-sheet [data-cell]:focus { outline: 2px solid rgba(15,118,110,.55); outline-offset: -2px;
        background: rgba(15,118,110,.07); }
  body.editing-sheet .cell-selected { outline: 2px solid rgba(15,118,110,.75); outline-offset: -2px;
        background: rgba(15,118,110,.10); }
  body.editing-sheet .cell-range { background: rgba(15,118,110,.15); }

  /* ---------- 表格表头（列字母 / 行号） ---------- */
  .sheet table th.corner, .sheet table th.row-head, .sheet table th[data-col] {
        background: #eef4f3; color: #44534f; font-weight: 600; font-size: 12px;
        text-align: center; vertical-align: middle; padding: 5px 8px;
        border: 1px solid #d3e0de; position: sticky; }
  .sheet table th.row-head { left: 0; z-index: 3; min-width: 36px; }
  .sheet table thead tr.col-head th { top: 0; z-index: 4; }
  .sheet table th.corner { top: 0; left: 0; z-index: 5; }
  .sheet table th.col-active, .sheet table th.row-active { background: #cfe7e2; color: #06312d; }
  .sheet table th[data-col], .sheet table th.row-head { cursor: pointer; }
  body.editing-slides .shape[data-shape-id] { cursor: text; }
  body.editing-slides .shape[data-shape-id]:focus { outline: 2px solid rgba(15,118,110,.55); outline-offset: 2px; }
  body.editing-text pre.text { outline: none; }

  /* ---------- A4 pagination ---------- */
  body[data-mode="paged"] #doc { max-width: none; margin: 0; padding: 0; background: transparent;
                                 box-shadow: none; border-radius: 0; }
  body[data-mode="paged"] .page { width: 794px; height: 1123px; box-sizing: border-box;
        background: #fff; margin: 10px auto; padding: 56px 56px 64px; position: relative;
        box-shadow: 0 1px 3px rgba(0,0,0,.14), 0 6px 18px rgba(20,30,50,.07);
        border-radius: 2px; overflow: hidden; }
  body.night[data-mode="paged"] .page { background: #171d1c; }
  body[data-mode="paged"] .page-body { height: 1003px; overflow: hidden; }
  body[data-mode="paged"] .page-no { position: absolute; bottom: 22px; right: 56px; left: 56px;
        text-align: center; font-size: 11px; color: #8fa19d; font-family: -apple-system, sans-serif; }

  /* ---------- sheets ---------- */
  .sheet-tabs { position: sticky; top: 0; z-index: 5; display: flex; gap: 6px; overflow-x: auto;
        background: #eef4f3; padding: 8px 0; font-family: -apple-system, "PingFang SC", sans-serif; }
  body.night .sheet-tabs { background: #171d1c; }
  .sheet-tab { flex: 0 0 auto; border: 1px solid #d3e0de; background: #fff; color: #2c3b38;
        padding: 6px 14px; border-radius: 8px; font-size: 13px; }
  body.night .sheet-tab { background: #1e2726; color: #d8e4e1; border-color: #2e3a38; }
  .sheet-tab.active { background: #0f766e; color: #fff; border-color: #0f766e; }
  .sheet { display: none; }
  .sheet.active { display: block; }
  body[data-mode="sheets"] #doc { max-width: 100%; padding: 16px; }
  .grid-wrap { overflow: auto; max-height: none; }
  .grid-wrap table { min-width: 100%; }
  .grid-wrap thead th { position: sticky; top: 0; z-index: 2; }

  /* ---------- slides ---------- */
  .slide { display: none; position: relative; width: 960px; height: 540px; background: #fff;
        margin: 0 auto; box-shadow: 0 2px 14px rgba(20,30,50,.15); overflow: hidden; }
  .slide.active { display: block; }
  body.night .slide { background: #171d1c; }
  .shape { position: absolute; white-space: pre-wrap; overflow: hidden;
        font-family: -apple-system, "PingFang SC", "Noto Sans CJK SC", sans-serif; }
  .pic { position: absolute; object-fit: contain; margin: 0; }
  body[data-mode="slides"] #doc { max-width: none; background: transparent; box-shadow: none; padding: 12px; }
  .slide-nav { display: flex; align-items: center; justify-content: center; gap: 18px; padding: 10px;
        font-family: -apple-system, sans-serif; color: #5c6b68; }
  body.night .slide-nav { color: #c3cfcc; }
  .slide-nav button { border: 1px solid #d3e0de; background: #fff; border-radius: 8px; padding: 6px 16px; }
  body.night .slide-nav button { background: #1e2726; color: #d8e4e1; border-color: #2e3a38; }
  @media (max-width: 820px) {
    body[data-mode="paged"] .page { transform-origin: top left; }
    .slide { width: 100%; height: auto; aspect-ratio: 16 / 9; }
  }
</style>
</head>
<body data-mode="$modeName">
<div id="doc">$body</div>
<script>
  var __pageCount = 0, __slideIndex = 0, __sheetIndex = 0, __zoom = 1;

  function setZoom(z) {
    __zoom = Math.min(3.0, Math.max(0.5, z));
    document.body.style.zoom = __zoom;
    return __zoom;
  }
  function getZoom() { return __zoom; }

  function bridge() { return window.PreviewBridge || null; }
  function notify() {
    var b = bridge();
    if (b && b.onLayout) {
      b.onLayout(document.querySelectorAll('.page').length,
                 document.querySelectorAll('.slide').length,
                 document.querySelectorAll('.sheet').length);
    }
  }

  /* ---------- DOCX/ODT: A4 pagination ---------- */
  function makePage() {
    var page = document.createElement('div');
    page.className = 'page';
    var body = document.createElement('div');
    body.className = 'page-body';
    var no = document.createElement('div');
    no.className = 'page-no';
    page.appendChild(body);
    page.appendChild(no);
    return page;
  }

  function paginate() {
    var doc = document.getElementById('doc');
    if (!doc || doc.dataset.done === '1') return;
    doc.dataset.done = '1';
    var nodes = Array.prototype.slice.call(doc.childNodes);
    doc.innerHTML = '';
    var page = makePage();
    doc.appendChild(page);
    var body = page.querySelector('.page-body');
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i];
      if (node.nodeType === 3 && !node.textContent.trim()) continue;
      body.appendChild(node);
      if (body.scrollHeight > body.clientHeight + 2 && body.childNodes.length > 1) {
        body.removeChild(node);
        page = makePage();
        doc.appendChild(page);
        body = page.querySelector('.page-body');
        body.appendChild(node);
      }
    }
    var pages = doc.querySelectorAll('.page');
    __pageCount = pages.length;
    for (var p = 0; p < pages.length; p++) {
      pages[p].querySelector('.page-no').textContent = (p + 1) + ' / ' + pages.length;
    }
    fitLayout();
    notify();
  }

  function goToPage(n) {
    var pages = document.querySelectorAll('.page');
    if (!pages.length) {
      window.scrollTo(0, Math.max(0, (n - 1) * window.innerHeight));
      return __pageCount;
    }
    var i = Math.max(0, Math.min(pages.length - 1, n - 1));
    /* 页面带有 CSS zoom，手算 scrollY 会错位；交给浏览器精确对齐页顶 */
    pages[i].scrollIntoView({ block: 'start' });
    return i + 1;
  }

  function currentPage() {
    var pages = document.querySelectorAll('.page');
    if (!pages.length) return 0;
    var mid = window.scrollY + window.innerHeight / 2;
    for (var i = 0; i < pages.length; i++) {
      var r = pages[i].getBoundingClientRect();
      var top = r.top + window.scrollY, bottom = top + r.height;
      if (mid >= top && mid <= bottom) return i + 1;
    }
    return 1;
  }

  /* ---------- XLSX ---------- */
  function showSheet(i) {
    var sheets = document.querySelectorAll('.sheet');
    var tabs = document.querySelectorAll('.sheet-tab');
    if (!sheets.length) return;
    i = Math.max(0, Math.min(sheets.length - 1, i));
    for (var k = 0; k < sheets.length; k++) sheets[k].classList.toggle('active', k === i);
    for (var t = 0; t < tabs.length; t++) tabs[t].classList.toggle('active', t === i);
    __sheetIndex = i;
    return i;
  }

  /* ---------- PPTX ---------- */
  function showSlide(i) {
    var slides = document.querySelectorAll('.slide');
    if (!slides.length) return;
    i = Math.max(0, Math.min(slides.length - 1, i));
    for (var k = 0; k < slides.length; k++) slides[k].classList.toggle('active', k === i);
    __slideIndex = i;
    var label = document.getElementById('slideLabel');
    if (label) label.textContent = (i + 1) + ' / ' + slides.length;
    var b = bridge();
    if (b && b.onSlideChanged) b.onSlideChanged(i + 1, slides.length);
    return i;
  }
  function nextSlide() { return showSlide(__slideIndex + 1); }
  function prevSlide() { return showSlide(__slideIndex - 1); }

  /* ---------- search ---------- */
  function findNext(q, backwards) {
    if (!q) return false;
    try { return window.find(q, false, !!backwards, true, false, false, false); }
    catch (e) { return false; }
  }

  /* ---------- night mode ---------- */
  function setNight(on) {
    document.body.classList.toggle('night', !!on);
    document.documentElement.classList.toggle('night', !!on);
  }

  /* ---------- 表格 / 幻灯片 / 纯文本的就地编辑 ---------- */
  function enableSimpleEditing(kind) {
    document.body.setAttribute('data-edit-kind', kind);
    document.body.classList.add('editing-' + kind);
    if (kind === 'sheet') {
      decorateSheet();
      var firstCell = document.querySelector('.sheet.active [data-cell]');
      if (firstCell) {
        selectCell(firstCell);
        var tapBridge = bridge();
        if (tapBridge && tapBridge.onCellTap) {
          tapBridge.onCellTap(firstCell.getAttribute('data-cell'), firstCell.innerText || '');
        }
      }
    }
    var list;
    if (kind === 'sheet') list = document.querySelectorAll('.sheet [data-cell]');
    else if (kind === 'slides') list = document.querySelectorAll('.slide .shape[data-shape-id]');
    else list = document.querySelectorAll('#textBody');
    for (var i = 0; i < list.length; i++) {
      if (kind === 'slides') {
        /* 缩放容器里的 contenteditable 在部分 WebView 上拿不到输入法，改为弹原生编辑框 */
        (function (el) {
          var handler = function () {
            var now = Date.now();
            if (el.__lastTap && now - el.__lastTap < 400) return;
            el.__lastTap = now;
            var b = bridge();
            if (b && b.onShapeTap) b.onShapeTap(el.getAttribute('data-shape-id'), el.innerText || '');
          };
          el.addEventListener('click', handler);
          el.addEventListener('touchend', handler);
        })(list[i]);
      } else {
        list[i].setAttribute('contenteditable', 'true');
        list[i].setAttribute('spellcheck', 'false');
        if (kind === 'sheet') {
          list[i].addEventListener('focus', function () {
            selectCell(this);
            var b = bridge();
            if (b && b.onCellTap) b.onCellTap(this.getAttribute('data-cell'), this.innerText || '');
          });
          list[i].addEventListener('click', function () {
            selectCell(this);
            var b = bridge();
            if (b && b.onCellTap) b.onCellTap(this.getAttribute('data-cell'), this.innerText || '');
          });
        }
      }
    }
    document.addEventListener('input', function () {
      var b = bridge();
      if (b && b.onDirty) b.onDirty();
    });
    return list.length;
  }

  function escapeHtml(value) {
    return (value || '').replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
  }

  /* 由原生编辑框回写文本框内容：按行拆成段落 */
  function applyShapeText(id, text) {
    var box = document.querySelector('.shape[data-shape-id="' + id + '"]');
    if (!box) return false;
    var lines = String(text).replace(/\r\n/g, '\n').split('\n');
    var html = '';
    for (var i = 0; i < lines.length; i++) {
      html += '<p data-p="' + i + '">' + escapeHtml(lines[i]) + '</p>';
    }
    box.innerHTML = html;
    var b = bridge();
    if (b && b.onDirty) b.onDirty();
    return true;
  }

  /* 给表格加列字母头与行号列（对齐 Collabora 的表格外观） */
  function decorateSheet() {
    var tables = document.querySelectorAll('.sheet table');
    for (var t = 0; t < tables.length; t++) {
      var table = tables[t];
      if (table.getAttribute('data-decorated') === '1') continue;
      var firstRow = table.querySelector('tr');
      if (!firstRow) continue;
      var cells = firstRow.querySelectorAll('[data-cell]');
      if (!cells.length) continue;
      table.setAttribute('data-decorated', '1');

      var headRow = document.createElement('tr');
      headRow.className = 'col-head';
      var corner = document.createElement('th');
      corner.className = 'corner';
      headRow.appendChild(corner);
      for (var i = 0; i < cells.length; i++) {
        var ref = cells[i].getAttribute('data-cell') || '';
        var letter = ref.replace(/[0-9]/g, '');
        if (!letter) continue;
        var th = document.createElement('th');
        th.textContent = letter;
        th.setAttribute('data-col', letter);
        th.setAttribute('tabindex', '0');
        // 部分 WebView 只给可编辑/可聚焦元素派发事件，表头借此接收点击
        th.setAttribute('contenteditable', 'true');
        headRow.appendChild(th);
      }
      var thead = table.querySelector('thead');
      if (thead) thead.insertBefore(headRow, thead.firstChild);
      else table.insertBefore(headRow, table.firstChild);

      var rows = table.querySelectorAll('tr');
      for (var r = 0; r < rows.length; r++) {
        var row = rows[r];
        if (row.className === 'col-head') continue;
        var label = row.getAttribute('data-row') || '';
        if (!label) continue;
        var rowHead = document.createElement('th');
        rowHead.className = 'row-head';
        rowHead.textContent = label;
        rowHead.setAttribute('data-row-head', label);
        rowHead.setAttribute('tabindex', '0');
        rowHead.setAttribute('contenteditable', 'true');
        row.insertBefore(rowHead, row.firstChild);
      }

    }
    if (!window.__headDelegated) {
      window.__headDelegated = true;
      var lastTap = 0;
      var handleHeadTap = function (event) {
        var now = Date.now();
        if (now - lastTap < 250) return;
        var target = event.target;
        if (!target || !target.closest) return;
        var colHead = target.closest('th[data-col]');
        if (colHead) {
          lastTap = now;
          selectWholeColumn(colHead.closest('table'), colHead.getAttribute('data-col'));
          return;
        }
        var rowHead = target.closest('th.row-head');
        if (rowHead) {
          lastTap = now;
          selectWholeRow(rowHead.closest('table'), rowHead.getAttribute('data-row-head'));
        }
      };
      document.addEventListener('touchstart', handleHeadTap, true);
      document.addEventListener('pointerdown', handleHeadTap, true);
      document.addEventListener('touchend', handleHeadTap, true);
      document.addEventListener('click', handleHeadTap, true);
      // 部分 WebView 只对可聚焦元素派发事件，表头加了 tabindex，这里用 focusin 兜底
      document.addEventListener('focusin', function (event) {
        var target = event.target;
        if (!target || !target.closest) return;
        if (target.matches && target.matches('th[data-col]')) {
          selectWholeColumn(target.closest('table'), target.getAttribute('data-col'));
          target.blur();
        } else if (target.matches && target.matches('th.row-head')) {
          selectWholeRow(target.closest('table'), target.getAttribute('data-row-head'));
          target.blur();
        }
      }, true);
    }
  }

  var __selCell = null;
  function clearRange(table) {
    if (!table) return;
    var ranged = table.querySelectorAll('.cell-range');
    for (var i = 0; i < ranged.length; i++) ranged[i].classList.remove('cell-range');
  }

  function selectWholeColumn(table, letter) {
    clearRange(table);
    var cells = table.querySelectorAll('[data-cell]');
    var anchor = null;
    for (var i = 0; i < cells.length; i++) {
      var ref = cells[i].getAttribute('data-cell') || '';
      if (ref.replace(/[0-9]/g, '') === letter) {
        cells[i].classList.add('cell-range');
        if (!anchor) anchor = cells[i];
      }
    }
    if (!anchor) return;
    selectCell(anchor, true);
    var head = table.querySelector('th[data-col="' + letter + '"]');
    if (head) head.classList.add('col-active');
    var b = bridge();
    if (b && b.onCellTap) b.onCellTap(anchor.getAttribute('data-cell'), anchor.innerText || '');
  }

  function selectWholeRow(table, rowNumber) {
    clearRange(table);
    var cells = table.querySelectorAll('[data-cell]');
    var anchor = null;
    for (var i = 0; i < cells.length; i++) {
      var ref = cells[i].getAttribute('data-cell') || '';
      if (ref.replace(/[A-Z]/g, '') === rowNumber) {
        cells[i].classList.add('cell-range');
        if (!anchor) anchor = cells[i];
      }
    }
    if (!anchor) return;
    selectCell(anchor, true);
    var head = table.querySelector('th[data-row-head="' + rowNumber + '"]');
    if (head) head.classList.add('row-active');
    var b = bridge();
    if (b && b.onCellTap) b.onCellTap(anchor.getAttribute('data-cell'), anchor.innerText || '');
  }

  function selectCell(td, keepRange) {
    if (__selCell) __selCell.classList.remove('cell-selected');
    __selCell = td;
    var table = td ? td.closest('table') : null;
    if (!keepRange) clearRange(table);
    if (table) {
      var activeCol = table.querySelectorAll('th.col-active');
      for (var c = 0; c < activeCol.length; c++) activeCol[c].classList.remove('col-active');
      var activeRow = table.querySelectorAll('th.row-active');
      for (var r = 0; r < activeRow.length; r++) activeRow[r].classList.remove('row-active');
    }
    if (!td) return;
    td.classList.add('cell-selected');
    var ref = td.getAttribute('data-cell') || '';
    var letter = ref.replace(/[0-9]/g, '');
    var rowNum = ref.replace(/[A-Z]/g, '');
    if (table && letter) {
      var col = table.querySelector('th[data-col="' + letter + '"]');
      if (col) col.classList.add('col-active');
      var rowHead = table.querySelector('th[data-row-head="' + rowNum + '"]');
      if (rowHead) rowHead.classList.add('row-active');
    }
  }

  /* 由原生公式栏回写单元格内容 */
  function applyCellText(ref, text) {
    var td = document.querySelector('[data-cell="' + ref + '"]');
    if (!td) return false;
    td.textContent = text;
    var b = bridge();
    if (b && b.onDirty) b.onDirty();
    selectCell(td);
    return true;
  }
  function currentCell() {
    return __selCell ? (__selCell.getAttribute('data-cell') || '') : '';
  }
  function activeSheetPath() {
    var sheet = document.querySelector('.sheet.active');
    return sheet ? (sheet.getAttribute('data-path') || '') : '';
  }

  /* 供原生菜单使用：列出当前页的文本框 */
  function listShapes() {
    var slide = document.querySelector('.slide.active') || document.querySelector('.slide');
    if (!slide) return '[]';
    var out = [];
    var boxes = slide.querySelectorAll('.shape[data-shape-id]');
    for (var i = 0; i < boxes.length; i++) {
      out.push({ id: boxes[i].getAttribute('data-shape-id'), text: boxes[i].innerText || '' });
    }
    return JSON.stringify(out);
  }

  function cleanText(value) {
    return (value || '').replace(/\u00a0/g, ' ').replace(/\n+$/, '');
  }

  function collectSimpleEdits() {
    var kind = document.body.getAttribute('data-edit-kind') || 'text';
    if (kind === 'sheet') {
      var sheets = [];
      var sheetNodes = document.querySelectorAll('.sheet');
      for (var s = 0; s < sheetNodes.length; s++) {
        var sheet = sheetNodes[s];
        var changed = [];
        var tds = sheet.querySelectorAll('[data-cell]');
        for (var i = 0; i < tds.length; i++) {
          var td = tds[i];
          var now = cleanText(td.innerText);
          var before = td.getAttribute('data-v') || '';
          if (now !== before) changed.push({ r: td.getAttribute('data-cell'), v: now });
        }
        if (changed.length) sheets.push({ path: sheet.getAttribute('data-path') || '', cells: changed });
      }
      return JSON.stringify({ kind: 'sheet', sheets: sheets });
    }
    if (kind === 'slides') {
      var slides = [];
      var nodes = document.querySelectorAll('.slide');
      for (var k = 0; k < nodes.length; k++) {
        var slide = nodes[k];
        var shapes = [];
        var boxes = slide.querySelectorAll('.shape[data-shape-id]');
        for (var j = 0; j < boxes.length; j++) {
          var box = boxes[j];
          var paras = [];
          var ps = box.querySelectorAll('p[data-p]');
          for (var p = 0; p < ps.length; p++) paras.push(cleanText(ps[p].innerText));
          var base = [];
          try { base = JSON.parse(box.getAttribute('data-v') || '[]'); } catch (e) { base = []; }
          var shapeChanged = paras.length !== base.length;
          if (!shapeChanged) {
            for (var q = 0; q < paras.length; q++) {
              if (paras[q] !== base[q]) { shapeChanged = true; break; }
            }
          }
          if (shapeChanged) shapes.push({ id: box.getAttribute('data-shape-id'), paragraphs: paras });
        }
        if (shapes.length) slides.push({ path: slide.getAttribute('data-path') || '', shapes: shapes });
      }
      return JSON.stringify({ kind: 'slides', slides: slides });
    }
    var el = document.getElementById('textBody');
    return JSON.stringify({ kind: 'text', text: el ? el.innerText : '' });
  }

  function fitWidth() {
    setZoom(1);
    fitLayout();
    return 1;
  }

  function fitLayout() {
    var mode = document.body.getAttribute('data-mode');
    if (mode === 'paged') {
      var viewport = Math.min(window.innerWidth || 9999, document.documentElement.clientWidth || 9999);
      var scale = Math.min(1, (viewport - 16) / 794);
      var pages = document.querySelectorAll('.page');
      for (var i = 0; i < pages.length; i++) pages[i].style.zoom = scale;
      var doc = document.getElementById('doc');
      if (doc) { doc.style.width = (794 * scale) + 'px'; doc.style.margin = '10px auto'; }
    } else if (mode === 'slides') {
      var slideViewport = Math.min(window.innerWidth || 9999, document.documentElement.clientWidth || 9999);
      var slideScale = Math.min(1, (slideViewport - 16) / 960);
      var slides = document.querySelectorAll('.slide');
      for (var j = 0; j < slides.length; j++) slides[j].style.zoom = slideScale;
      var nav = document.querySelector('.slide-nav');
      if (nav) nav.style.zoom = slideScale;
    }
  }
  window.addEventListener('resize', fitLayout);

  function enableEditing(on) {
    var bodies = document.querySelectorAll('.page-body');
    for (var i = 0; i < bodies.length; i++) {
      bodies[i].setAttribute('contenteditable', on ? 'true' : 'false');
      bodies[i].spellcheck = false;
    }
    document.body.classList.toggle('editing', !!on);
    if (on) editorInit();
    return bodies.length;
  }

  function undoEdit() {
    try { document.execCommand('undo'); } catch (e) {}
    markDirty();
    return true;
  }

  function redoEdit() {
    try { document.execCommand('redo'); } catch (e) {}
    markDirty();
    return true;
  }

  /* ---------- rich text editing ---------- */
  var __editorDirty = false;
  var __lastRange = null;
  var __deletedBlocks = [];
  var __stateTimer = null;
  var __baseline = null;
  var HIGHLIGHT_NAMES = {
    'fff59d': 'yellow', 'c8e6c9': 'green', 'b2ebf2': 'cyan',
    'f8bbd0': 'magenta', 'ffcdd2': 'red', 'bbdefb': 'blue'
  };

  function editorSnapshot(el) {
    return JSON.stringify({ runs: serializeInline(el), align: blockAlignment(el) });
  }

  function captureBaseline() {
    var result = {};
    var nodes = document.querySelectorAll('[data-p]');
    for (var i = 0; i < nodes.length; i++) {
      var index = nodes[i].getAttribute('data-p');
      if (index === null) continue;
      result[index] = editorSnapshot(nodes[i]);
    }
    __baseline = result;
    return result;
  }

  function markDirty() {
    __editorDirty = true;
    var b = window.EditorBridge;
    if (b && b.onDirty) { try { b.onDirty(); } catch (e) {} }
  }

  function hasChanges() { return __editorDirty; }

  function editorInit() {
    captureBaseline();
    try { document.execCommand('styleWithCSS', false, true); } catch (e) {}
    if (!window.__editorBound) {
      window.__editorBound = true;
      document.addEventListener('selectionchange', function () {
        var sel = window.getSelection();
        if (sel && sel.rangeCount && !sel.isCollapsed) {
          __lastRange = sel.getRangeAt(0).cloneRange();
        }
        if (__stateTimer) clearTimeout(__stateTimer);
        __stateTimer = setTimeout(editorReportState, 120);
      });
      document.addEventListener('input', markDirty);
      document.addEventListener('keyup', function (e) {
        if (e.key === 'Backspace' || e.key === 'Delete' || e.key === 'Enter') markDirty();
      });
    }
    return true;
  }

  function editorRestoreSelection() {
    var sel = window.getSelection();
    if (!sel) return null;
    if (__lastRange && __lastRange.startContainer && document.contains(__lastRange.startContainer)) {
      try { sel.removeAllRanges(); sel.addRange(__lastRange); } catch (e) {}
    }
    return sel.rangeCount ? sel : null;
  }

  function currentBlock() {
    var sel = window.getSelection();
    if (!sel || !sel.rangeCount) return null;
    var node = sel.getRangeAt(0).startContainer;
    var el = node.nodeType === 1 ? node : node.parentElement;
    while (el && el !== document.body) {
      if (el.hasAttribute && el.hasAttribute('data-p')) return el;
      el = el.parentElement;
    }
    return null;
  }

  function blockAlignment(el) {
    var value = ((el.style && el.style.textAlign) || '').toLowerCase();
    if (!value) {
      if (el.classList && el.classList.contains('align-center')) value = 'center';
      else if (el.classList && el.classList.contains('align-right')) value = 'right';
      else if (el.classList && el.classList.contains('align-justify')) value = 'justify';
    }
    if (value === 'start') value = 'left';
    if (value === 'end') value = 'right';
    if (['left', 'center', 'right', 'justify'].indexOf(value) < 0) return '';
    return value;
  }

  function currentHalfPoints(range) {
    var node = range.startContainer;
    var el = node.nodeType === 1 ? node : node.parentElement;
    var guard = 0;
    while (el && guard++ < 40) {
      if (el.hasAttribute && el.hasAttribute('data-p')) break;
      if (el.getAttribute) {
        var value = el.getAttribute('data-sz');
        if (value) {
          var parsed = parseInt(value, 10);
          if (!isNaN(parsed)) return parsed;
        }
      }
      el = el.parentElement;
    }
    var probe = node.nodeType === 1 ? node : node.parentElement;
    var px = parseFloat(window.getComputedStyle(probe || document.body).fontSize);
    if (isNaN(px)) return 22;
    return Math.max(2, Math.min(4196, Math.round(px / 1.333 * 2)));
  }

  function editorState() {
    var state = { active: 0, b: 0, i: 0, u: 0, sz: 0, align: '' };
    try {
      var sel = window.getSelection();
      if (sel && sel.rangeCount && !sel.isCollapsed) {
        state.active = 1;
        state.b = document.queryCommandState('bold') ? 1 : 0;
        state.i = document.queryCommandState('italic') ? 1 : 0;
        state.u = document.queryCommandState('underline') ? 1 : 0;
        var range = sel.getRangeAt(0);
        state.sz = currentHalfPoints(range);
        var block = currentBlock();
        if (block) state.align = blockAlignment(block);
      }
    } catch (e) {}
    return state;
  }

  function editorReportState() {
    var b = window.EditorBridge;
    if (!b || !b.onState) return;
    try { b.onState(JSON.stringify(editorState())); } catch (e) {}
  }

  function editorExec(command) {
    editorRestoreSelection();
    try { document.execCommand('styleWithCSS', false, true); } catch (e) {}
    var ok = false;
    try { ok = document.execCommand(command, false, null); } catch (e) { ok = false; }
    var sel = window.getSelection();
    if (sel && sel.rangeCount && !sel.isCollapsed) __lastRange = sel.getRangeAt(0).cloneRange();
    markDirty();
    editorReportState();
    return ok;
  }

  function editorBold() { return editorExec('bold'); }
  function editorItalic() { return editorExec('italic'); }
  function editorUnderline() { return editorExec('underline'); }

  function editorAlign(mode) {
    var map = {
      left: 'justifyLeft', center: 'justifyCenter',
      right: 'justifyRight', justify: 'justifyFull'
    };
    return editorExec(map[mode] || 'justifyLeft');
  }

  function editorWrap(styles, data) {
    var sel = editorRestoreSelection();
    if (!sel || !sel.rangeCount) return false;
    var range = sel.getRangeAt(0);
    if (range.collapsed) return false;
    var span = document.createElement('span');
    if (styles) for (var key in styles) span.style[key] = styles[key];
    if (data) for (var attr in data) span.setAttribute('data-' + attr, data[attr]);
    try {
      range.surroundContents(span);
    } catch (e) {
      var fragment = range.extractContents();
      span.appendChild(fragment);
      range.insertNode(span);
    }
    var attributes = data ? Object.keys(data) : [];
    if (attributes.length) {
      var inner = span.querySelectorAll('[data-sz],[data-color],[data-hl],[data-reset],[style],b,strong,i,em,u');
      for (var i = 0; i < inner.length; i++) {
        if (data.reset) {
          inner[i].removeAttribute('data-sz');
          inner[i].removeAttribute('data-color');
          inner[i].removeAttribute('data-hl');
          inner[i].removeAttribute('data-reset');
        } else {
          for (var a = 0; a < attributes.length; a++) {
            inner[i].removeAttribute('data-' + attributes[a]);
          }
        }
        for (var prop in styles) inner[i].style[prop] = data.reset ? styles[prop] : '';
      }
    }
    var after = document.createRange();
    after.selectNodeContents(span);
    sel.removeAllRanges();
    sel.addRange(after);
    __lastRange = after.cloneRange();
    markDirty();
    editorReportState();
    return true;
  }

  function editorFontSize(delta) {
    var sel = editorRestoreSelection();
    if (!sel || !sel.rangeCount || sel.getRangeAt(0).collapsed) return false;
    var size = currentHalfPoints(sel.getRangeAt(0));
    var next = Math.max(2, Math.min(4196, size + delta * 2));
    return editorWrap({ fontSize: (next / 2 * 1.333).toFixed(1) + 'px' }, { sz: String(next) });
  }

  function editorColor(hex) {
    if (!hex) return false;
    return editorWrap({ color: hex }, { color: String(hex).replace('#', '') });
  }

  function editorHighlight(hex) {
    var name = HIGHLIGHT_NAMES[String(hex).replace('#', '').toLowerCase()];
    if (!name) return false;
    return editorWrap({ backgroundColor: hex }, { hl: name });
  }

  function editorClearFormat() {
    var sel = editorRestoreSelection();
    if (!sel || !sel.rangeCount || sel.getRangeAt(0).collapsed) return false;
    return editorWrap({
      fontWeight: 'normal', fontStyle: 'normal', textDecoration: 'none',
      color: 'inherit', backgroundColor: 'transparent', fontSize: 'inherit'
    }, { reset: '1' });
  }

  function editorInsertParagraph() {
    var block = currentBlock();
    var pageBody = document.querySelector('.page-body');
    var parent = block && block.parentNode ? block.parentNode : pageBody;
    if (!parent) return false;
    var paragraph = document.createElement('p');
    paragraph.className = 'new-block';
    paragraph.innerHTML = '<br>';
    if (block && block.parentNode === parent) parent.insertBefore(paragraph, block.nextSibling);
    else parent.appendChild(paragraph);
    var sel = window.getSelection();
    var range = document.createRange();
    range.setStart(paragraph, 0);
    range.collapse(true);
    sel.removeAllRanges();
    sel.addRange(range);
    __lastRange = range.cloneRange();
    markDirty();
    return true;
  }

  function editorDeleteParagraph() {
    var block = currentBlock();
    if (!block) return false;
    var inCell = block.closest ? block.closest('td,th') : null;
    if (inCell) return false;
    var index = parseInt(block.getAttribute('data-p'), 10);
    if (!isNaN(index)) __deletedBlocks.push(index);
    var parent = block.parentNode;
    var next = block.nextElementSibling;
    var prev = block.previousElementSibling;
    parent.removeChild(block);
    var caret = null;
    if (next && next.hasAttribute && next.hasAttribute('data-p')) caret = next;
    else if (prev && prev.hasAttribute && prev.hasAttribute('data-p')) caret = prev;
    if (caret) {
      var range = document.createRange();
      range.selectNodeContents(caret);
      range.collapse(false);
      var sel = window.getSelection();
      sel.removeAllRanges();
      sel.addRange(range);
      __lastRange = range.cloneRange();
    }
    markDirty();
    return true;
  }

  function toHex(color) {
    if (!color) return '';
    if (color.charAt(0) === '#') {
      var raw = color.substring(1);
      if (raw.length === 3) raw = raw[0] + raw[0] + raw[1] + raw[1] + raw[2] + raw[2];
      return /^[0-9a-fA-F]{6}$/.test(raw) ? raw.toUpperCase() : '';
    }
    var match = color.match(/rgba?\(([0-9]+)[,\s]+([0-9]+)[,\s]+([0-9]+)/);
    if (!match) return '';
    var hex = '';
    for (var i = 1; i <= 3; i++) {
      var part = parseInt(match[i], 10).toString(16);
      hex += part.length < 2 ? '0' + part : part;
    }
    return hex.toUpperCase();
  }

  function serializeInline(root) {
    var runs = [];
    function same(a, b) {
      return !!a.b === !!b.b && !!a.i === !!b.i && !!a.u === !!b.u &&
        (a.sz || 0) === (b.sz || 0) && (a.c || '') === (b.c || '') && (a.h || '') === (b.h || '');
    }
    function make(text, f) {
      var run = { t: text };
      if (f.b) run.b = 1;
      if (f.i) run.i = 1;
      if (f.u) run.u = 1;
      if (f.sz) run.sz = f.sz;
      if (f.c) run.c = f.c;
      if (f.h) run.h = f.h;
      return run;
    }
    function push(text, f) {
      if (!text) return;
      text = text.replace(/\u00a0/g, ' ');
      if (!text) return;
      if (runs.length && same(runs[runs.length - 1], f)) {
        runs[runs.length - 1].t += text;
      } else {
        runs.push(make(text, f));
      }
    }
    function walk(node, f) {
      if (node.nodeType === 3) { push(node.nodeValue || '', f); return; }
      if (node.nodeType !== 1) return;
      var tag = (node.tagName || '').toUpperCase();
      if (node.getAttribute && node.getAttribute('data-tab')) { push('\t', f); return; }
      if (tag === 'BR') { push('\n', f); return; }
      if (tag === 'IMG' || tag === 'SCRIPT' || tag === 'STYLE') return;
      var next = {};
      for (var key in f) next[key] = f[key];
      if (node.hasAttribute('data-reset')) next = {};
      var st = node.style || {};
      if (tag === 'B' || tag === 'STRONG') next.b = true;
      if (tag === 'I' || tag === 'EM') next.i = true;
      if (tag === 'U') next.u = true;
      var weight = (st.fontWeight || '').toLowerCase();
      if (weight) {
        var numeric = parseInt(weight, 10);
        if (weight === 'bold' || weight === 'bolder' || (!isNaN(numeric) && numeric >= 600)) next.b = true;
        else if (weight === 'normal' || weight === 'lighter' || (!isNaN(numeric) && numeric < 600)) next.b = false;
      }
      var fontStyle = (st.fontStyle || '').toLowerCase();
      if (fontStyle === 'italic' || fontStyle === 'oblique') next.i = true;
      else if (fontStyle === 'normal') next.i = false;
      var decoration = (st.textDecorationLine || st.textDecoration || '').toLowerCase();
      if (decoration.indexOf('underline') >= 0) next.u = true;
      else if (decoration === 'none') next.u = false;
      var explicitSize = node.getAttribute ? node.getAttribute('data-sz') : null;
      if (explicitSize) {
        var parsedSize = parseInt(explicitSize, 10);
        if (!isNaN(parsedSize)) next.sz = parsedSize;
      } else if (st.fontSize) {
        var px = parseFloat(st.fontSize);
        if (!isNaN(px)) next.sz = Math.max(2, Math.min(4196, Math.round(px / 1.333 * 2)));
      }
      var explicitColor = node.getAttribute ? node.getAttribute('data-color') : null;
      if (explicitColor) next.c = explicitColor.replace('#', '').toUpperCase();
      else if (st.color) {
        var hex = toHex(st.color);
        if (hex) next.c = hex;
      }
      var explicitHighlight = node.getAttribute ? node.getAttribute('data-hl') : null;
      if (explicitHighlight) next.h = explicitHighlight;
      else if (st.backgroundColor) {
        var background = toHex(st.backgroundColor);
        if (background && HIGHLIGHT_NAMES[background.toLowerCase()]) {
          next.h = HIGHLIGHT_NAMES[background.toLowerCase()];
        }
      }
      for (var i = 0; i < node.childNodes.length; i++) walk(node.childNodes[i], next);
    }
    walk(root, {});
    return runs;
  }

  function blockTagOk(el) {
    var tag = (el.tagName || '').toUpperCase();
    return ['P', 'DIV', 'H1', 'H2', 'H3', 'H4', 'H5', 'H6', 'LI'].indexOf(tag) >= 0;
  }

  function collectEdits() {
    var paragraphs = {};
    var present = {};
    var anchored = document.querySelectorAll('[data-p]');
    for (var i = 0; i < anchored.length; i++) {
      var el = anchored[i];
      var index = parseInt(el.getAttribute('data-p'), 10);
      if (isNaN(index)) continue;
      present[String(index)] = true;
      var snapshot = editorSnapshot(el);
      if (__baseline && __baseline[String(index)] === snapshot) continue;
      paragraphs[String(index)] = { runs: serializeInline(el), align: blockAlignment(el) };
    }
    var deleted = [];
    for (var d = 0; d < __deletedBlocks.length; d++) {
      var key = String(__deletedBlocks[d]);
      if (!present[key] && deleted.indexOf(__deletedBlocks[d]) < 0) deleted.push(__deletedBlocks[d]);
    }
    var blocks = [];
    var bodies = document.querySelectorAll('.page-body');
    for (var b = 0; b < bodies.length; b++) {
      var candidates = bodies[b].querySelectorAll(':scope > *, :scope td > *, :scope th > *');
      for (var c = 0; c < candidates.length; c++) blocks.push(candidates[c]);
    }
    var newBlocks = [];
    for (var j = 0; j < blocks.length; j++) {
      var block = blocks[j];
      if (block.hasAttribute && block.hasAttribute('data-p')) continue;
      if (block.classList && block.classList.contains('page-break')) continue;
      if (!blockTagOk(block)) continue;
      if (block.querySelector && block.querySelector('[data-p]')) continue;
      var runs = serializeInline(block);
      var text = '';
      for (var r = 0; r < runs.length; r++) text += runs[r].t;
      if (!text.trim()) continue;
      var before = -1;
      for (var k = j + 1; k < blocks.length; k++) {
        if (blocks[k].hasAttribute && blocks[k].hasAttribute('data-p')) {
          var candidate = parseInt(blocks[k].getAttribute('data-p'), 10);
          before = isNaN(candidate) ? -1 : candidate;
          break;
        }
      }
      newBlocks.push({ before: before, runs: runs, align: blockAlignment(block) });
    }
    return JSON.stringify({ paragraphs: paragraphs, newBlocks: newBlocks, deleted: deleted });
  }

  function scrollToAnchor(id) {
    var el = document.getElementById(id);
    if (el) el.scrollIntoView({ behavior: 'smooth', block: 'start' });
  }

  window.addEventListener('load', function () {
    var mode = document.body.getAttribute('data-mode');
    if (mode === 'paged') paginate();
    if (mode === 'slides') { showSlide(0); fitLayout(); }
    if (mode === 'sheets') showSheet(0);
    notify();
  });
  window.addEventListener('scroll', function () {
    var b = bridge();
    if (b && b.onPageChanged && document.body.getAttribute('data-mode') === 'paged') {
      b.onPageChanged(currentPage());
    }
  }, { passive: true });
</script>
</body>
</html>
"""
    }
}
