// Forum post helpers for the description pages: a spoiler block opens and closes when its title is
// tapped.
function togglePostBlock(block) {
    if (block.className.indexOf(' close') >= 0) {
        block.className = block.className.replace(' close', ' open');
    } else {
        block.className = block.className.replace(' open', '') + ' close';
    }
}

function initPostBlock() {
    var blocks = document.getElementsByClassName('post-block');
    for (var i = 0; i < blocks.length; i++) {
        var block = blocks[i];
        if (block.className.indexOf('spoil') < 0) {
            continue;
        }
        if (block.className.indexOf(' open') < 0 && block.className.indexOf(' close') < 0) {
            block.className += ' close';
        }
        var titles = block.getElementsByClassName('block-title');
        if (titles.length > 0) {
            titles[0].onclick = (function (b) {
                return function () {
                    togglePostBlock(b);
                };
            })(block);
        }
    }
}
